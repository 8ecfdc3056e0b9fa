/*
 * Shows the nodes held by the bound DalmeFenService as a list, one row per node with its feature
 * widgets, and sends user actions back to that service. All traffic goes through Messengers.
 * Outgoing requests pass through sendMessageToService, which drops them while no service is bound.
 * Replies arrive at DalmeFenMessageHandler, which feeds WidgetsAdapter. On startup the order is:
 * bind in onCreate, then LISTEN and ENSURE_LOGIN once connected, then a CURRENT_WIDGETS snapshot
 * that fills the list and closes the progress dialog. The activity passes itself to each feature's
 * getWidget, and widget edits come back through sendFeature.
 */
package dalmefen.android;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dalmefen.android.widgets.AndroidFeature;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class DalmeFenActivity extends Activity implements ServiceConnection,
		DalmeFenConnection {

	private ListView listWidgets;

	/**
	 * Shared by the message handler and the list view; its node list is the only model this screen
	 * keeps.
	 */
	private WidgetsAdapter adapter = new WidgetsAdapter();
	/**
	 * Incoming Messenger given to the service as replyTo. Its handler holds the activity only
	 * weakly, so a reply still queued does not keep a finished activity alive.
	 */
	private Messenger listener = new Messenger(new DalmeFenMessageHandler(this));

	/**
	 * Set in onServiceConnected and null until then; every send attempted while it is null is
	 * skipped without any error.
	 */
	private Messenger service = null;

	/**
	 * On RemoteException the service is treated as gone: the stack trace is printed, a short error
	 * toast is shown and the activity finishes.
	 */
	private void sendMessageToService(Message msg) {
		if (service != null) {
			try {
				service.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.service_error, Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, DalmeFenService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. The binding completes later
		// through onServiceConnected, so nothing can be sent from onCreate itself.
		bindService(intent, this, Context.BIND_AUTO_CREATE);

		setContentView(R.layout.main);
		displayActionBar();
		listWidgets = (ListView) findViewById(R.id.widgetsList);
		listWidgets.setAdapter(adapter);

		// This dialog stays up until the service answers with its current widgets and initWidgets
		// dismisses it.
		progress = ProgressDialog.show(this, getText(R.string.loading),
				getText(R.string.connecting), true);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void displayActionBar() {
		// getActionBar exists only from Honeycomb. Passing 0 with this mask clears both
		// home-as-up and the title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayOptions(0,
					ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sent on every return to the foreground. If the binding has not completed yet, this send
		// is dropped and onServiceConnected sends its own ENSURE_LOGIN.
		Message msg = Message.obtain(null, DalmeFenService.MESSAGE_CODE_ENSURE_LOGIN);
		sendMessageToService(msg);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (service != null) {
			// UNLISTEN carries the same listener Messenger as LISTEN did, so the service can tell
			// which reply target to drop before the binding is released.
			Message msg = Message.obtain(null, DalmeFenService.MESSAGE_CODE_UNLISTEN);
			msg.replyTo = listener;
			sendMessageToService(msg);
		}
		unbindService(this);
		// The dialog is still showing here only if no CURRENT_WIDGETS snapshot ever arrived.
		if (progress != null)
			progress.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.main, menu);
		// Logout is only requested here; the activity stays open and reacts to whatever the
		// service replies, such as DISCONNECT.
		menu.findItem(R.id.menu_logout).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (service != null) {
							Message msg = Message
									.obtain(null, DalmeFenService.MESSAGE_CODE_LOGOUT);
							sendMessageToService(msg);
						}
						return true;
					}
				});

		return true;
	}

	/**
	 * Connect to the service.
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The listener is registered first (LISTEN with replyTo) so the service has somewhere to
		// send its replies.
		this.service = new Messenger(service);
		Message msg = Message.obtain(null, DalmeFenService.MESSAGE_CODE_LISTEN);
		msg.replyTo = listener;
		sendMessageToService(msg);
		// Sent again here because the copy from onStart is dropped when onStart runs before the
		// binding completes.
		msg = Message.obtain(null, DalmeFenService.MESSAGE_CODE_ENSURE_LOGIN);
		sendMessageToService(msg);
	}

	/**
	 * Disconnect from the service.
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Every row depends on the service, so losing it closes the screen.
		finish();
	}

	/**
	 * Created with the thread of the activity's field initialisers, which is the main thread, so
	 * every adapter change made here runs on the UI thread.
	 */
	private static class DalmeFenMessageHandler extends Handler {

		private WeakReference<DalmeFenActivity> dalmefenActivityRef;

		public DalmeFenMessageHandler(DalmeFenActivity dalmefenActivity) {
			this.dalmefenActivityRef = new WeakReference<DalmeFenActivity>(
					dalmefenActivity);
		}

		@Override
		public void dispatchMessage(Message msg) {
			// If the activity has already been collected, the message is dropped.
			DalmeFenActivity dalmefenActivity = dalmefenActivityRef.get();
			if (dalmefenActivity != null) {
				// Service replies: DISCONNECT closes, CURRENT_WIDGETS carries a Bundle of all
				// nodes, NEW_WIDGET one new node, REMOVE_WIDGET a removed node name,
				// UPDATE_WIDGET a widget update. Payloads of the wrong type are ignored.
				switch (msg.what) {
				case DalmeFenService.MESSAGE_CODE_DISCONNECT:
					dalmefenActivity.finish();
					break;
				case DalmeFenService.MESSAGE_CODE_CURRENT_WIDGETS:
					if (msg.obj != null && msg.obj instanceof Bundle) {
						dalmefenActivity.initWidgets((Bundle) msg.obj);
					}
					break;
				case DalmeFenService.MESSAGE_CODE_NEW_WIDGET:
					if (msg.obj != null && msg.obj instanceof DalmeFenNodeInformation) {
						dalmefenActivity.adapter
								.addWidget((DalmeFenNodeInformation) msg.obj);
					}
					break;
				case DalmeFenService.MESSAGE_CODE_REMOVE_WIDGET:
					if (msg.obj != null && msg.obj instanceof String) {
						dalmefenActivity.adapter.removeWidget((String) msg.obj);
					}
					break;
				case DalmeFenService.MESSAGE_CODE_UPDATE_WIDGET:
					if (msg.obj != null
							&& msg.obj instanceof DalmeFenWidgetInformation) {
						dalmefenActivity.adapter
								.updateWidget((DalmeFenWidgetInformation) msg.obj);
					}
					break;
				default:
					// Unknown codes take the normal Handler path, which ends in handleMessage;
					// that method is not overridden here.
					super.dispatchMessage(msg);
					break;
				}
			}
		}
	}

	/**
	 * Holds one DalmeFenNodeInformation per row, in the order they were added. Each add or remove
	 * calls notifyDataSetChanged so the ListView rebuilds its rows.
	 */
	private class WidgetsAdapter extends BaseAdapter {

		private ArrayList<DalmeFenNodeInformation> nodes = new ArrayList<DalmeFenNodeInformation>();

		public void addWidget(DalmeFenNodeInformation info) {
			// Names are not checked here, so a second node with an existing name gets its own row.
			nodes.add(info);
			notifyDataSetChanged();
		}

		public void removeWidget(String name) {
			Iterator<DalmeFenNodeInformation> it = nodes.iterator();
			while (it.hasNext()) {
				DalmeFenNodeInformation info = it.next();
				// Only the first node with a matching name is removed; the loop stops there.
				if (info.getName().equals(name)) {
					it.remove();
					notifyDataSetChanged();
					break;
				}
			}
		}

		/**
		 * Changes the stored feature in place and does not call notifyDataSetChanged, so rows are
		 * not rebuilt. An update for a node name that is not in the list is ignored.
		 */
		public void updateWidget(DalmeFenWidgetInformation info) {
			for (DalmeFenNodeInformation nodeInfo : nodes) {
				if (nodeInfo.getName().equals(info.getNode())) {
					// The feature name in the update must be the same class-name key under which
					// DalmeFenNodeInformation stored the feature.
					AndroidFeature original = nodeInfo.getFeature(info
							.getFeatureName());
					original.importUpdate(info.getFeature());
					break;
				}
			}
		}

		@Override
		public int getItemViewType(int position) {
			// -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the ListView does not recycle these
			// rows. This matches getView, which always builds a new one.
			return -1;
		}

		/**
		 * Builds a new row each time: the node name, a delete button, an info button and a
		 * container holding each feature's widget.
		 */
		private View createView(int position, ViewGroup parent) {
			final DalmeFenNodeInformation info = nodes.get(position);
			if (info == null)
				return null;
			View main = View.inflate(DalmeFenActivity.this, R.layout.item, null);
			TextView nameText = (TextView) main.findViewById(R.id.node_name);
			LinearLayout view = (LinearLayout) main
					.findViewById(R.id.node_widgets);
			ImageButton delete = (ImageButton) main
					.findViewById(R.id.delete_button);
			ImageButton infoButton = (ImageButton) main
					.findViewById(R.id.info_button);
			nameText.setText(info.getName());
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							v.getContext());
					AlertDialog dialog = builder
							.setTitle(R.string.node_delete)
							.setMessage(
									v.getContext().getString(
											R.string.node_delete_msg,
											info.getName()))
							.setPositiveButton(R.string.node_delete,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The row is not removed here. It disappears only when
											// the service replies with REMOVE_WIDGET.
											Message msg = Message.obtain(null,
													DalmeFenService.MESSAGE_CODE_REMOVE_WIDGET,
													info.getName());
											sendMessageToService(msg);
										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();
					dialog.show();
				}
			});

			infoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] featureNames = v.getContext().getResources()
							.getStringArray(R.array.features_list);
					ArrayList<String> items = new ArrayList<String>();
					for (String featureName : info.getFeatures()) {
						// Each feature class maps to an index into features_list. Only indexes
						// from 1 to length-1 are shown. For example, with five entries, ids 1 to 4
						// get a name, while 0 and any larger id are left out.
						int id = DalmeFenService
								.getFeaturePrettyName(info.getFeature(
										featureName).getClass());
						if (id > 0 && id < featureNames.length)
							items.add(featureNames[id]);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							v.getContext());

					builder.setTitle(R.string.features_list_title)
							.setItems(items.toArray(new String[] {}), null)
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
					AlertDialog dlg = builder.create();
					// Clearing the item listener makes the entries display-only: tapping one
					// neither acts nor closes the dialog, so Cancel is the way out.
					dlg.getListView().setOnItemClickListener(null);
					dlg.show();
				}
			});

			// Created at the first widget that is not one-line and inserted at index 0. All such
			// widgets then share one flow container, placed above every one-line row.
			FlowLayout majorContainer = null;
			for (String featureName : info.getFeatures()) {
				AndroidFeature feature = info.getFeature(featureName);
				View widget = feature.getWidget(DalmeFenActivity.this,
						DalmeFenActivity.this);
				if (widget != null) {
					// getWidget may return a view that is still attached to an earlier row. A view
					// can have only one parent, so it is detached before being added here.
					ViewParent oldParent = widget.getParent();
					if (oldParent != null && oldParent instanceof ViewManager) {
						((ViewManager) oldParent).removeView(widget);
					}
					// One-line widgets get a full-width row of their own
					if ((feature.getWidgetFlags() & AndroidFeature.ONE_LINE_WIDGET) != 0) {
						LinearLayout widgetContainer = new LinearLayout(
								DalmeFenActivity.this);
						widgetContainer.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						widgetContainer.setOrientation(LinearLayout.HORIZONTAL);
						view.addView(widgetContainer);

						widget.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						widgetContainer.addView(widget);
					} else {
						if (majorContainer == null) {
							majorContainer = new FlowLayout(DalmeFenActivity.this);
							majorContainer
									.setLayoutParams(new LinearLayout.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT));
							view.addView(majorContainer, 0);
						}
						majorContainer.addView(widget);
					}
				}
			}

			return main;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored; each call builds a fresh row through createView.
			return createView(position, parent);
		}

		@Override
		public long getItemId(int position) {
			// The row position is used as the id, so ids shift whenever an earlier row is removed.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return nodes.get(position);
		}

		@Override
		public int getCount() {
			return nodes.size();
		}
	}

	private ProgressDialog progress = null;

	private void initWidgets(Bundle widgets) {
		// A later snapshot (the service connected again) replaces the rows.
		adapter.nodes.clear();
		// Rows follow the Bundle's key order, which the Bundle does not guarantee to match the
		// order the service used.
		for (String name : widgets.keySet()) {
			// Every value in the Bundle is expected to be a DalmeFenNodeInformation.
			adapter.addWidget(widgets.getParcelable(name));
		}
		// Cleared so neither onDestroy nor a later snapshot dismisses the dialog a second time.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	@Override
	public void sendFeature(DalmeFenNodeInformation nodeInfo, AndroidFeature feature) {
		if (service != null) {
			// Only the node name and the changed feature are sent. No replyTo is set, and nothing
			// is sent while the service is unbound.
			DalmeFenWidgetInformation information = new DalmeFenWidgetInformation(
					nodeInfo.getName(), feature);
			Message msg = Message.obtain(null, DalmeFenService.MESSAGE_CODE_UPDATE_WIDGET,
					information);
			sendMessageToService(msg);
		}
	}
}
