/*
 * Supplies the batch with one UnmapOperation per record, each bound to the device given at
 * construction and to the batch passed as context.
 */
package com.pelvabex.app.android.sync;

import com.pelvabex.app.android.util.BatchOperation;
import com.pelvabex.app.sync.MobileDevice;
import com.pelvabex.record.Record;

public class UnmapOperationFactory implements BatchOperation.OperationFactory<Record>
{
    private MobileDevice device;

    public UnmapOperationFactory(MobileDevice device)
    {
        super();
        this.device = device;
    }

    @Override
    public BatchOperation.Operation<Record> newOperation(BatchOperation<Record> context, Record arg)
    {
        return new UnmapOperation(device, context, arg);
    }


}
