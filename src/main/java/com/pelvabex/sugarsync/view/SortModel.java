/*
 * Keeps an ordered list of sort modes, each a mode id with a label resource and a comparator, and
 * sorts ChangeEvent lists by delegating to the selected mode's comparator. The selected mode id is
 * stored in OfflineDatabase under "sort_mode_" plus the sort name, and reapplySortMode restores
 * it. showSelector opens SortModeDialog and registers this object with FragmentCallbackController.
 * The dialog sends back the clicked list index, or -1 on cancel, under
 * "SortModeDialog.action.select_mode". Modes, labels, comparators and the listener must be set
 * before reapplySortMode, which must run before compare or showSelector.
 */
package com.pelvabex.sugarsync.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.handlers.OptionsDialog;
import app.config.records.ChangeEvent;

import java.util.ArrayList;
import java.util.Comparator;

public class SortModel implements FragmentCallbackController.FragmentCallback, Comparator<ChangeEvent> {
    public interface SortModeListener {
        void onModeSelected(int modeId);
    }

    private static class SortModeEntry  {
        public int modeId;
        public int label;
        public Comparator<ChangeEvent> comparator;
    }

    public static class SortModeDialog extends androidx.fragment.app.DialogFragment {
        private ArrayList<SortModeEntry> modes;
        private int currentMode;

        private void selectMode(int mode) {
            FragmentCallbackController cb = FragmentCallbackController.getOrCreate(getActivity().getSupportFragmentManager());
            // The value is a list position, not a mode id. It lines up with the model's list
            // because showSelector hands the dialog that list.
            cb.getPendingResults().putInt("SortModeDialog.key.mode", mode);
            cb.dispatchResult("SortModeDialog.action.select_mode");
        }

        void setCurrentMode(int mode) {
            currentMode = mode;
        }

        void setModes(ArrayList<SortModeEntry> modes) {
            this.modes = modes;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After recreation the list is rebuilt from the two parallel lists written in onSaveInstanceState. Only
            // labels and ids are restored, so restored entries have no comparator. They are used
            // only for display and clicks.
            if (savedInstanceState != null && modes == null) {
                modes = new ArrayList<>();
                currentMode = savedInstanceState.getInt("cur_mode");
                ArrayList<Integer> names = savedInstanceState.getIntegerArrayList("sort_modes.name");
                ArrayList<Integer> ids = savedInstanceState.getIntegerArrayList("sort_modes.id");
                if (names != null && ids != null) {
                    // onSaveInstanceState writes both lists together from the same entries, so
                    // they have the same length.
                    for (int i = 0; i < names.size(); i++){
                        SortModeEntry entry = new SortModeEntry();
                        entry.label = names.get(i);
                        entry.modeId = ids.get(i);
                        modes.add(entry);
                    }
                }
            }

        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("cur_mode", currentMode);
            // the modes are saved as two parallel lists of ints
            ArrayList<Integer> names = new ArrayList<>();
            ArrayList<Integer> ids = new ArrayList<>();
            for (SortModeEntry e: modes) {
                names.add(e.label);
                ids.add(e.modeId);
            }
            outState.putIntegerArrayList("sort_modes.name", names);
            outState.putIntegerArrayList("sort_modes.id", ids);
        }

        @Override
        public void onStart() {
            super.onStart();
            OptionsDialog.tintTitleDivider(getDialog());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ArrayAdapter adapter = new ArrayAdapter<Object>(getActivity(), android.R.layout.select_dialog_item) {
                @Override
                public int getCount() {
                    return modes.size();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled view is reused only if it is a simple_list_element row; otherwise
                    // a new row is inflated.
                    if (convertView == null || convertView.getId() != R.id.simple_list_element){
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.simple_list_element, parent, false);
                    }
                    TextView textMain = (TextView) convertView.findViewById(R.id.text_main);
                    ImageView check = (ImageView) convertView.findViewById(R.id.icon_check);
                    SortModeEntry entry = modes.get(position);
                    textMain.setText(entry.label);
                    // The radio icon marks the entry whose mode id equals currentMode, the id that
                    // showSelector passes in.
                    check.setImageResource(entry.modeId == currentMode ? R.drawable.ic_radio_on : R.drawable.ic_radio_off);
                    return convertView;
                }
            };
            AlertDialog.Builder builder = OptionsDialog.createBuilder(getActivity());
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectMode(which);
                }
            });
            builder.setTitle(R.string.list_menu_sort_mode);

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling sends -1, which onDialogResult treats as no change.
                    selectMode(-1);
                }
            });
            Dialog dialog = builder.create();
            // hide the list dividers
            ((AlertDialog) dialog).getListView().setDividerHeight(0);
            return dialog;
        }

    }
    private ArrayList<SortModeEntry> modes;
    private SortModeEntry selectedMode;
    private String sortName;
    private SortModeListener listener;
    private int selectedIndex;

    public SortModel(String sortName) {
        this.sortName = sortName;
        modes = new ArrayList<>();
        selectedMode = null;
        selectedIndex = 0;
    }
    private int indexOfMode(int modeId) {
        for (int i = 0; i < modes.size(); i++)
            if (modes.get(i).modeId == modeId)
                return i;
        // An unknown id falls back to index 0, so the first mode is chosen, and setComparator or
        // setModeLabel with an unknown id change the first entry. With no modes, the caller's get
        // throws.
        return 0;
    }
    private int loadSortMode(){
        String key =  "sort_mode_"+ sortName;
        OfflineDatabase settings = OfflineDatabase.getInstance();
        String st = settings.getSetting(key);
        // Integer.parseInt throws NumberFormatException if the stored text is not a number.
        if (st != null)
            return Integer.parseInt(st);
        // Without a saved setting, the default is the mode at selectedIndex. Example: with modes
        // 10, 20 and 30, setSelectedIndex(20) gives index 1, so mode 20 is returned.
        return modes.get(selectedIndex).modeId;
    }

    private void saveSortMode(int modeId) {
        String key =  "sort_mode_"+sortName;
        OfflineDatabase settings = OfflineDatabase.getInstance();
        settings.putSetting(key, Integer.toString(modeId));
    }

    private void selectIndex(int index) {
        // The listener is called and the setting saved only when the mode id changes, so
        // reapplying the same mode is silent. A listener must be set before the first call.
        if (selectedMode == null || selectedMode.modeId != modes.get(index).modeId){
            selectedMode = modes.get(index);
            listener.onModeSelected(selectedMode.modeId);
            saveSortMode(selectedMode.modeId);
        }
    }
    @Override
    public int compare(final ChangeEvent left, final ChangeEvent right) {
        // Every mode that can be selected needs a comparator from setComparator, or this call
        // fails.
        return selectedMode.comparator.compare(left, right);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean onDialogResult(String action, FragmentCallbackController cb) {
        if (action.equals("SortModeDialog.action.select_mode")) {
            // The callback is removed after the first select action it handles, so each
            // showSelector call registers it again.
            cb.removeCallback(this);
            int position = cb.getResults().getInt("SortModeDialog.key.mode");
            if (position >= 0)
                selectIndex(position);
            // The action is consumed even for a cancel, where no mode changes.
            return true;
        }
        return false;
    }

    public void reapplySortMode(){
        int modeId = loadSortMode();
        // Example: a saved setting of "30" with modes 10, 20 and 30 gives index 2, and
        // selectIndex(2) switches to mode 30 unless it is already selected.
        int sortIndex = indexOfMode(modeId);
        selectIndex(sortIndex);
    }

    public void addMode(int modeId) {
        SortModeEntry entry = new SortModeEntry();
        entry.modeId = modeId;
        entry.label = 0;
        // Label 0 is a placeholder until setModeLabel supplies the string resource used as the row
        // text.
        modes.add(entry);
    }

    public void removeMode(int modeId){
        for (int i = 0; i < modes.size(); i++)
            if (modes.get(i).modeId == modeId){
                modes.remove(i);
                break;
            }
    }

    public void showSelector(androidx.fragment.app.FragmentActivity activity) {
        SortModeDialog dialog = new SortModeDialog();
        dialog.setCurrentMode(selectedMode.modeId);
        dialog.setModes(modes);
        dialog.show(activity.getSupportFragmentManager(), "Sort mode selector");
        // Registration comes after show, and onDialogResult removes the callback once the
        // selection action arrives.
        FragmentCallbackController.register(this, activity.getSupportFragmentManager());
    }

    public void setSelectedIndex(int modeId) {
        // Takes a mode id and stores that mode's list index; an unknown id stores 0.
        selectedIndex = indexOfMode(modeId);
    }

    public void setListener(SortModeListener listener) {
        this.listener = listener;
    }

    public void setComparator(int modeId, Comparator<ChangeEvent> comparator){
        modes.get(indexOfMode(modeId)).comparator = comparator;
    }

    public void setModeLabel(int modeId, int resId){
        modes.get(indexOfMode(modeId)).label = resId;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }
}
