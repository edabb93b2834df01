/*
 * Shows three getting-started tasks, each with an icon and a label chosen by row position, and
 * lets the user start or stop a task through a dialog. Once the sync service is bound,
 * configureListState adds a done or active suffix to each label from the shared
 * GettingStartedGameStatus arrays. Only after that are the click listener attached and the list
 * made the content view, so no row can be clicked before its status is shown. The status is then
 * saved to the local database, and on a separate thread saveToDSObject is called.
 */
package com.pelvabex.sugarsync.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.sugarsync.GettingStartedGameStatus;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;

import java.text.MessageFormat;

public class GettingStartedGame extends SugarActivity {
	
	/**
	 * These are resolved once, when the class loads, through the application context.
	 * configureListState rebuilds each label from these base names, so suffixes never pile up
	 * across refreshes.
	 */
	private static final String SEND_DOC_NAME = AndroidApp.getApplicationContext().getString(R.string.Game_send_a_document);
	private static final String SEND_PIC_NAME = AndroidApp.getApplicationContext().getString(R.string.Game_send_a_picture);
	private static final String UPLOAD_PHOTO_NAME = AndroidApp.getApplicationContext().getString(R.string.Game_upload_a_photo);
	
    private ArrayAdapter<GameTask> adapter;
    private ListView list;
    
	@Override
	protected void afterOnCreate(Bundle savedInstanceState) {
		
		setTitle(R.string.Game_title);
		
		list = new ListView(this);
		// The row layout id is ignored because getView builds every row itself. Positions 0, 1 and
		// 2 mean the document, picture and photo tasks in every switch below, so the order of the
		// three add calls matters.
		adapter = new ArrayAdapter<GameTask>(this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getViewForOneRow(position, convertView);
			}
		};

		adapter.add(new GameTask(SEND_DOC_NAME));
		adapter.add(new GameTask(SEND_PIC_NAME));
		adapter.add(new GameTask(UPLOAD_PHOTO_NAME));
		
		// The footer is built only once, here, so its remaining-count text shows the status at
		// creation time. Passing false makes it unselectable, so its position never reaches
		// handleItemClicked.
		list.addFooterView(getFooterStatusView(), null, false);
		list.setAdapter(adapter);
		
		ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {
			@Override
			public void run(final ISugarSyncService service) {
				// List changes and setContentView are posted to the UI thread, while the two saves
				// below run from this callback straight after posting.
				runOnUiThread(new Runnable() {
					public void run() {
						configureListState();
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView,	View view, int position, long id) {
								GettingStartedGame.this.handleItemClicked(position);
							}
						});
						setContentView(list);
					}
				});
				GettingStartedGameStatus.getInstance().saveValuesToLocalDB();
				Thread t = new Thread() {
		            @Override
		            public void run() {
		                GettingStartedGameStatus.getInstance().saveToDSObject(GettingStartedGame.this);
		            }
				};
	            t.start();
			}
		});
	}
	
	private View getFooterStatusView() {
		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);
		TextView statusView = new TextView(this);
		lay.addView(statusView);
		int remainingCount = GettingStartedGameStatus.getInstance().getRemainingCompletionCount();
		// For example, a count of 1 picks the singular task word, so the template gets (1, task).
		// A count of 0 shows only the congratulation text and adds no link.
		if (remainingCount == 0) {
			statusView.setText(R.string.Game_congratz);
		} else {
			String taskStr = getString(R.string.Game_tasks);
			if (remainingCount == 1) {
				taskStr = getString(R.string.Game_task);
			}
			String template = getString(R.string.Game_tasks_status);
			statusView.setText(MessageFormat.format(template, remainingCount,taskStr));
			TextView linkView = new TextView(this);
			// LinkMovementMethod makes the links in the string clickable.
			linkView.setMovementMethod(LinkMovementMethod.getInstance());
			linkView.setText(R.string.game_link);
			lay.addView(linkView);
		}
		return lay;
	}
	
	private int getIconRes(int position) {
		// Positions 1 and 2 share the jpg icon. Any position outside 0 to 2 gets the generic icon.
		int iconRes = R.drawable.icon_jpg;
		switch (position) {
			case 0:
				iconRes = R.drawable.icon_doc;
				break;
			case 1:
				iconRes = R.drawable.icon_jpg;
				break;
			case 2:
				iconRes = R.drawable.icon_jpg;
				break;
			default:
				iconRes = R.drawable.icon_generic;
				break;
		}
		return iconRes;
	}

	private View getViewForOneRow(int position, View convertView) {
		LinearLayout newView;

		// A recycled row is reused only if it is a LinearLayout, and its old children are cleared
		// first. A new icon and text view are still created on every call.
		if (convertView != null && (convertView instanceof LinearLayout)) {
			newView = (LinearLayout) convertView;
			newView.removeAllViews();
		} else {
			newView = new LinearLayout(this);
		}

		newView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		newView.setGravity(Gravity.CENTER_VERTICAL);

		ImageView icon = new ImageView(this);
		icon.setImageResource(getIconRes(position));
		icon.setPadding(4, 0, 0, 0);
		newView.addView(icon);

		TextView tv = new TextView(this);
		tv.setText(adapter.getItem(position).toString());
		tv.setPadding(4, 14, 0, 14);
		tv.setTextSize(20);

		newView.addView(tv);

		return newView;
	}
	
	/**
	 * For example, active false and done true at position 1 sets the label to the picture name
	 * plus the done word. When both flags are true, the active flag is also cleared and the
	 * congratulation is shown. A later refresh then sees only done, so the dialog is not repeated.
	 */
	private void setStatusString(boolean active, boolean done, int position, String name) {
		if (active || done) {
			adapter.getItem(position).name = name + " " + 
				(done ? getString(R.string.Game_done) : getString(R.string.Game_active));
			if (active && done) {
				GettingStartedGameStatus.getInstance().activeStatus[position] = false;
				showCongratulateDialog(position);
			}
		} else {
			adapter.getItem(position).name = name;
		}
	}
	
	private void showCongratulateDialog(int position) {
		String msg = "";
		switch (position) {
			case 0:
				msg = getString(R.string.Game_email_doc_done);
				break;
			case 1:
				msg = getString(R.string.Game_email_pic_done);
				break;
			case 2:
				msg = getString(R.string.game_upload_photo_done);
				break;
		}
		MiscUtil.showSimpleOKAlertDialog(this, msg);
	}
	
	private void configureListState() {
		GettingStartedGameStatus gameStatus = GettingStartedGameStatus.getInstance();
		boolean[] activeStatus = gameStatus.activeStatus;
		boolean[] completeStatus = gameStatus.completeStatus;
		// The fixed indexes 0 to 2 expect both status arrays to hold at least three entries, one
		// for each task added in afterOnCreate.
		setStatusString(activeStatus[0], completeStatus[0], 0, SEND_DOC_NAME);
		setStatusString(activeStatus[1], completeStatus[1], 1, SEND_PIC_NAME);
		setStatusString(activeStatus[2], completeStatus[2], 2, UPLOAD_PHOTO_NAME);
		// Labels are changed in place on the GameTask objects, so the adapter must be told to
		// redraw.
		adapter.notifyDataSetChanged();
	}
	
	
	private void displayTaskDialog(String msg, final int position) {
		final GettingStartedGameStatus gameStatus = GettingStartedGameStatus.getInstance();
		// The flag is captured when the dialog opens. The button label and its action both use
		// this snapshot.
		final boolean alreadyActive = gameStatus.activeStatus[position];
		boolean done = gameStatus.completeStatus[position];
		// A completed task gets only an OK dialog with its description, with no start or stop
		// button.
		if (done) {
			MiscUtil.showSimpleOKAlertDialog(this, msg);
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(msg);
			adb.setPositiveButton(alreadyActive ? R.string.stop : R.string.start, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (alreadyActive) {
						// Stop passes -1 rather than the task's position.
						gameStatus.setTaskActive(-1);
					} else {
						gameStatus.setTaskActive(position);
						// Starting a task pops the main activity's current navigation stack back
						// to its root, when that activity exists, and then closes this screen.
						MainActivity flv = SugarSyncDataExchange.getInstance().getMainActivity();
						if (flv != null)
							flv.getViewStacks().popToRoot(flv.getMenuHolder().getCurrentNav());
						finish();
					}
					// This runs in both branches, so the labels are refreshed even after finish().
					configureListState();
				}
			});
			adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			adb.show();
		}
	}
	
	private void handleItemClicked(int position) {
		// Positions outside 0 to 2 do nothing.
		switch (position) {
			case 0:
				displayTaskDialog(getString(R.string.Game_send_doc_desc), position);
				break;
			case 1:
				displayTaskDialog(getString(R.string.Game_send_pic_desc), position);
				break;
			case 2:
				displayTaskDialog(getString(R.string.Game_upload_photo_desc), position);
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.menu_back).setIcon(android.R.drawable.ic_menu_revert)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						finish();
						return true;
					}
				});

		return true;
	}
	
	/**
	 * This is a mutable label holder. Its toString supplies the row text that getViewForOneRow
	 * displays.
	 */
	class GameTask {
		protected String name;

		public GameTask(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}
}
