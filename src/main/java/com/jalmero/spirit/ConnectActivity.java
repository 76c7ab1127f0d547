/*
 * Lists bonded and newly discovered Bluetooth devices, connects the shared Printer to the one the
 * user taps, and shows its connection, paper and cover status. Every printer operation is wrapped
 * in an ICmd and passed to runCmd, which runs one at a time on an AsyncTask behind a modal
 * progress dialog and queues the rest in pendingCmds. postRun then runs on the main thread, and
 * only if run threw nothing. mReceiver is registered in onCreate and unregistered in onDestroy,
 * and it appends each unbonded device found during discovery to the second list.
 */
package com.jalmero.spirit;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectActivity extends AppCompatActivity {
	/**
	 * Map keys for the row maps given to both SimpleAdapters; DEVICE_IP holds the device's
	 * Bluetooth hardware address from getAddress.
	 */
	private static final String DEVICE_NAME = "DEVICE_NAME";
	private static final String DEVICE_IP = "DEVICE_IP";
	/**
	 * Set by runCmd just before a task starts, and cleared in onPostExecute or by the dialog's
	 * cancel button, all on the main thread; while set, runCmd only queues.
	 */
	private boolean runCmdRunning;
	/** Commands asked for while another runs; each runs in turn once that one ends. */
	private final List<ICmd> pendingCmds = new ArrayList<ICmd>();
	/**
	 * Request code passed to startActivityForResult when onStart asks the user to turn Bluetooth
	 * on.
	 */
	final int REQUEST_ENABLE_BT = 100;
	/**
	 * Written by showState's run on the background thread and read by its postRun; AsyncTask runs
	 * onPostExecute after doInBackground, so the read sees the new value.
	 */
	private Printer.State prnState;
	private ListView lv_bluetooth_bounded;
	private ListView lv_bluetooth_new;
	private SimpleAdapter blueToothDataAdapter;
	private SimpleAdapter blueToothNewAdapter;
	/**
	 * Rows for the bonded-device list; cleared and rebuilt on each discover press.
	 */
	private List<Map<String, String>> blueTooth_devices_info = new ArrayList<Map<String, String>>();
	private Set<BluetoothDevice> blueToothDevices;
	/**
	 * Devices already added to blueTooth_devices_new; it is never cleared, so found devices stay
	 * listed across repeated discoveries for the life of the activity.
	 */
	private Set<BluetoothDevice> blueToothDevicesNew = new HashSet<BluetoothDevice>();
	private List<Map<String, String>> blueTooth_devices_new = new ArrayList<Map<String, String>>();
	private BluetoothAdapter mBluetoothAdapter = null;
	private String[] OSImageFileForPrintArray = { "lion.bmp", "dragon.bmp",
			"color.bmp", "color.jpg" };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);

		// getDefaultAdapter returns null on hardware without Bluetooth; onStart and the discover
		// button check for this before any other adapter call.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter filterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver handles both found devices and the end of discovery.
		registerReceiver(mReceiver, filterFound);
		IntentFilter filterFinished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filterFinished);

		// Disk and network access on the main thread is only logged, while a leaked SQLite object
		// kills the process.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build();
		StrictMode.setVmPolicy(vmPolicy);

		// initView ends with showState, so the first status read is already running when onStart
		// queues more commands.
		initView();
	}


	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		// With the queue empty, a command that finishes after destruction starts nothing further.
		pendingCmds.clear();
		super.onDestroy();
	}

	private void initView() {
		findViewById(R.id.btn_bluetooth_discover)
				.setOnClickListener(new BluetoothDiscoverListener());
		lv_bluetooth_bounded = findViewById(R.id.lv_bluetooth_bounded);
		lv_bluetooth_new = findViewById(R.id.lv_bluetooth_new);
		showState();
	}

	/**
	 * Reads the printer state on a background thread and fills in the status labels afterwards. If
	 * another runCmd is still running, this one runs after it.
	 */
	private void showState() {
		final Printer myprn = Printer.getInstance();
		((TextView) findViewById(R.id.prn_name)).setText(myprn.getName());
				// On the first start this is the running command, and onStart's initPrinter and
				// showState queue behind it, so the order is state, open, state.
				runCmd(new ICmd() {
					public void run() throws Exception {
						prnState = myprn.getState();
					}

					// Runs only if getState threw nothing; the connection label is read here on
					// the main thread, not in run.
					public void postRun() {
						((TextView) findViewById(R.id.prn_st)).setText(myprn.isConnected() ?  "联机" : "未联机");
						((TextView) findViewById(R.id.prn_paper)).setText( prnState.noPaper	? "缺纸" : "正常" );
						((TextView) findViewById(R.id.prn_open)).setText( prnState.headerOpen ? "纸仓开" : "正常" );
					}
				});
	}

	/**
	 * A discovery already in progress is cancelled so startDiscovery begins a fresh scan; the
	 * caller must have checked that mBluetoothAdapter is not null.
	 */
	private void startBtDiscovery() {
		if (mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();

		mBluetoothAdapter.startDiscovery();
	}

	/**
	 * Name and address come from the tapped row's map. Any current connection is dropped before
	 * the new one is tried.
	 */
	private void connect(final String bluetooth_connect_name,
                         final String bluetooth_connect_ip) {
		final Printer myPrn = Printer.getInstance();
		runCmd(new ICmd() {
			public void run() throws Exception {
				if (myPrn.isConnected())
					myPrn.disconnect();
				try {
					myPrn.connect(bluetooth_connect_name, bluetooth_connect_ip);
					// Preferences are saved only after connect returned without an IOException.
					myPrn.savePreferences(ConnectActivity.this);
				} catch (IOException e) {
					e.printStackTrace();
					// The failure toast is shown here, and the rethrow makes runCmd skip postRun
					// and show its own error toast as well, so a failed connect gives two toasts.
					showToast("连接打印机失败");
					throw new Exception("连接打印机失败");
				}

			}

			public void postRun() {
				showToast("连接打印机成功");
				// onPostExecute clears runCmdRunning before calling postRun, so this showState
				// starts at once instead of queueing. Pending commands then wait until it ends.
				showState();
			}
		});
	}
	
	/**
	 * Three cases: with no adapter, the user sees a toast and nothing else runs. With Bluetooth
	 * off, the user is asked to enable it. Otherwise the printer is opened and its state
	 * refreshed.
	 */
	public void onStart() {
		super.onStart();

		if (mBluetoothAdapter == null) {
			showToast(R.string.NO_BLUETH);
			return;
		} else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else {
			initPrinter();
			showState();
		}
	}

	private void initPrinter() {
		final Printer myPrn = Printer.getInstance();
		runCmd(new ICmd() {
			public void run() throws Exception {
				// true is the same flag JsInterface.open reads from the config's cache option.
				myPrn.open(ConnectActivity.this, true);
			}
			// Nothing to do on success; a failure still gets runCmd's error toast.
			public void postRun() {
			}
		});
	}

	private void ensureDiscoverable() {
		// Asks for 300 seconds of discoverability only when the adapter is not already connectable
		// and discoverable.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	/**
	 * Each press rebuilds the bonded list, binds fresh adapters to both lists, and then starts
	 * discovery.
	 */
	private class BluetoothDiscoverListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d("ecp", "find bluetooth");
			if (mBluetoothAdapter == null)
				showToast(R.string.NO_BLUETH);

			else {
				if (!mBluetoothAdapter.isEnabled())
					mBluetoothAdapter.enable();

				findViewById(R.id.bluetooth_devices).setVisibility(
						View.VISIBLE);
				findViewById(R.id.progress_discovery)
						.setVisibility(View.VISIBLE);
				ensureDiscoverable();
				// Bonded devices are read on each press, so pairings made since the last press
				// show up.
				blueToothDevices = mBluetoothAdapter.getBondedDevices();

				blueTooth_devices_info.clear();
				if(blueToothDevices.size() > 0){
					for (BluetoothDevice device : blueToothDevices) {

						Map<String, String> item = new HashMap<String, String>();

						item.put(DEVICE_NAME, device.getName());
						item.put(DEVICE_IP, device.getAddress());
						blueTooth_devices_info.add(item);
					}
				}
		
				// A new adapter over the refilled list makes the bonded list show the current
				// rows.
				blueToothDataAdapter = new SimpleAdapter(
						ConnectActivity.this,
						blueTooth_devices_info,
						R.layout.item_printer_devices,
						new String[] { DEVICE_NAME, DEVICE_IP },
						new int[] { R.id.bluetooth_device_name,
								R.id.bluetooth_device_ip });
				lv_bluetooth_bounded.setAdapter(blueToothDataAdapter);
				lv_bluetooth_bounded
						.setSelector(android.R.color.background_light);
				lv_bluetooth_bounded
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
								// The cast holds because SimpleAdapter returns the row map from
								// blueTooth_devices_info.
								Map<String, String> item = (Map<String, String>) parent
										.getItemAtPosition(position);
								connect(item.get(DEVICE_NAME),
										item.get(DEVICE_IP));
							}
						});

				// Bound to blueTooth_devices_new, which mReceiver appends to; the receiver's
				// notifyDataSetChanged refreshes this adapter.
				blueToothNewAdapter = new SimpleAdapter(
						ConnectActivity.this,
						blueTooth_devices_new,
						R.layout.item_printer_devices,
						new String[] { DEVICE_NAME, DEVICE_IP },
						new int[] { R.id.bluetooth_device_name,
								R.id.bluetooth_device_ip });
				lv_bluetooth_new.setAdapter(blueToothNewAdapter);
				lv_bluetooth_new
						.setSelector(android.R.color.background_light);
				lv_bluetooth_new
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
								Map<String, String> item = (Map<String, String>) parent
										.getItemAtPosition(position);
								connect(item.get(DEVICE_NAME),
										item.get(DEVICE_IP));
							}
						});
				
				// Discovery starts last, after both adapters exist, so devices found from now on
				// reach the new-device list.
				startBtDiscovery();
			}
		}
	}

	private void btLink(String bluetoothName, String bluetoothIp) {
	}

	/**
	 * Posts to the main thread, so connect's background run can call it; the application context
	 * keeps the toast independent of this activity's window.
	 */
	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ConnectActivity.this.getApplicationContext(),
						msg, Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * Same as the string variant, but with a string resource id.
	 */
	public void showToast(final int resource) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ConnectActivity.this.getApplicationContext(),
						resource, Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * Registered without a Handler, so onReceive runs on the main thread, the same thread that
	 * reads the lists through their adapters.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// 从Intent中获取设备对象
				BluetoothDevice remoteDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices already appear in the bonded list, so they are not repeated here.
				if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED)
					return;

				// BluetoothDevice equality compares addresses, so a device reported more than once
				// during a scan is added only once.
				if (!blueToothDevicesNew.contains(remoteDevice)) {
					blueToothDevicesNew.add(remoteDevice);
					Map<String, String> item = new HashMap<String, String>();
					item.put(DEVICE_NAME, remoteDevice.getName());
					item.put(DEVICE_IP, remoteDevice.getAddress());

					blueTooth_devices_new.add(item);
					// blueToothNewAdapter is created on the first button press. A discovery started
					// elsewhere can find devices before that; the adapter shows them once made.
					if (blueToothNewAdapter != null)
						blueToothNewAdapter.notifyDataSetChanged();
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Hides the spinner that the discover button shows.
				findViewById(R.id.progress_discovery).setVisibility(View.GONE);
			}
		}
	};

	/**
	 * run is called on a background thread. postRun is called on the main thread only when run
	 * returned normally.
	 */
	protected static interface ICmd {
		void run() throws Exception;

		void postRun();
	}

	/**
	 * Runs at most one command at a time behind a modal progress dialog. While a command is
	 * running, new calls are queued and run in order after it.
	 */
	protected void runCmd(final ICmd cmd) {
		// Queued commands keep call order and are started one by one from onPostExecute or the
		// cancel button.
		if (runCmdRunning) {
			pendingCmds.add(cmd);
			return;
		}
		
		final ProgressDialog progressDialog = new ProgressDialog(this);
		// doInBackground turns any exception from run into false, which onPostExecute treats as
		// failure.
		final AsyncTask<Integer, Integer, Boolean> th = new AsyncTask<Integer, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Integer... params) {
				try {
					cmd.run();
				} catch (Exception e) {
					Log.d("ecp", e.getMessage(), e);
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				// Cleared before postRun so a postRun that calls runCmd starts its command at
				// once; the check below then sees the flag set again and leaves the queue for
				// later.
				runCmdRunning = false;
				progressDialog.dismiss();
				if (!ok)
				{
					showToast("错误");
				}
				else
					cmd.postRun();
				if (!runCmdRunning && !pendingCmds.isEmpty())
					runCmd(pendingCmds.remove(0));
			}
		};

		progressDialog.setTitle(R.string.waiting);
		progressDialog.setMessage(getResources().getString(R.string.waiting));
		// The dialog can only be closed by its button, so the user cannot start another action
		// while a command is running.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A cancelled AsyncTask calls onCancelled, not onPostExecute, so this
						// handler clears the flag itself and starts the next queued command.
						th.cancel(true);
						progressDialog.dismiss();
						runCmdRunning = false;
						if (!pendingCmds.isEmpty())
							runCmd(pendingCmds.remove(0));
					}
				});

		progressDialog.show();
		// Set before execute so any runCmd call made while this task runs goes to the queue.
		runCmdRunning = true;
		th.execute(0);
	}

}
