/*
 * Connection abstraction that ChannelBase instances are built on: byte and object I/O, blocking
 * mode, opening sessions with a ConnectionListener, connection state, event listener registration,
 * and relaying a byte count or a Record to another Transport.
 */
package app.net.session;

import app.tables.Record;

import java.io.InputStream;

public interface Transport 
{
    public void setBlocking(boolean flag);
    public InputStream getInputStream();
    public void write(Object obj);
    public void writeByte(byte b);
    public byte readByte();
    public ChannelBase openSession(String sessionSpec, ConnectionListener listener);
    public void close();
    public boolean isConnected();
    public boolean isClosed();
    public void addListener(ConnectionEvents listener);
    public void removeListener(ConnectionEvents listener);
    public void relay(Transport target, long count);
    public void relayMessage(Transport target, Record msg);
}
