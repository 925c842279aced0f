/*
 * Keeps an RFCOMM socket to a headset chosen from the phone's connected A2DP devices. An A2DP
 * connection broadcast schedules a search one second later, and the search calls connect for each
 * device. ConnectThread opens the socket, either on a channel found through reflection or through
 * the service UUIDs. onSocketConnected then starts ConnectedThread and sends a session request;
 * the first read afterwards marks the link connected. Later reads are decoded into firmware packet
 * info or text responses, which are posted to the Handler. mState, the socket and the streams are
 * shared by the receiver, connect and read threads, with some access synchronized on the manager.
 */
package com.rennobex.parrotaudiosuite.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.rennobex.parrotaudiosuite.util.DLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BTManager {

	private static final String TAG = "BTManager";

	/**
	 * Only ST_CONNECTED lets send write, apart from the session-opening window.
	 */
	protected static final int ST_NOT_CONNECTED = 0;
	protected static final int ST_CONNECTING = 1;
	protected static final int ST_CONNECTED = 2;

	/**
	 * Tried in this order by both getRfcommChannel and tryConnectWithSocket.
	 */
	private static final UUID MY_UUID_ZIK_2 = UUID.fromString("8b6814d3-6ce7-4498-9700-9312c1711f63");
	private static final UUID MY_UUID_ZIK_3 = UUID.fromString("8b6814d3-6ce7-4498-9700-9312c1711f64");

	private BluetoothAdapter mAdapter;

	private BluetoothDevice mDevice;
	private final BluetoothHeadset mBluetoothHeadset;
	
	private BluetoothA2dpManager mBluetoothA2dpManager;
	
	private InputStream mInStream;
	private OutputStream mOutStream;
	
	private ConnectedThread mConnectedThread;
	private ConnectThread mConnectThread;
	private int mState = ST_NOT_CONNECTED;
	/**
	 * True from openSession until the first read, so that the session request can be sent and its
	 * reply is not parsed.
	 */
	private boolean isOpeningSession = false;
	/**
	 * When true, reads are decoded as firmware packets instead of protocol messages;
	 * connectionLost clears it.
	 */
	private boolean isUpdatingMode = false;
	
	private BluetoothSocket mSocket;
	
	private final Handler mHandler;

	private UUID[] uuids = new UUID[]{MY_UUID_ZIK_2, MY_UUID_ZIK_3};

	
	public BTManager(Handler handler, Context context) {
		this.mHandler = handler;
		
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothA2dpManager = new BluetoothA2dpManager(context, mAdapter);
		mBluetoothHeadset = new BluetoothHeadsetNewApi(context);
		
		intentFilter = new IntentFilter(); 
	    intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED); 
	    
		// The receiver is registered on the context given here, so A2DP events start arriving once
		// the manager exists.
		context.registerReceiver(receiverBlue, intentFilter);
	}
	 
	
	BroadcastReceiver receiverBlue = new BroadcastReceiver(){
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		if (intent.getAction().equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
    			// A missing extra yields 0, which equals BluetoothA2dp.STATE_DISCONNECTED, so it
    			// is handled as a disconnect.
    			int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);
    			DLog.i(TAG, "BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGE " + state);
				switch (state) {
				case BluetoothA2dp.STATE_DISCONNECTED:
					// The pending delayed search is removed first, so it cannot reconnect after
					// the socket is torn down.
					cancelLookup();
					disconnect();
					break;
				case BluetoothA2dp.STATE_CONNECTED:
					lookup();
					break;

				default:
					break;
				}
    		} 
    	}
    };
    
	 /**
	  * The no-argument Handler binds to the looper of the constructing thread, so searchDevice
	  * runs there.
	  */
	 Handler connectHandler = new Handler();
	 Runnable delayRunnable = new Runnable() {
	        @Override
	        public void run() {
	        	searchDevice();
	        }
	   };
	IntentFilter intentFilter ;
	   
	   /**
	    * Each call queues another delayed search; repeats are harmless because connect ignores
	    * calls while connecting or connected.
	    */
	   public void lookup() {
		   connectHandler.postDelayed(delayRunnable, 1000);
	   }
	   
	   public void cancelLookup() {
		   connectHandler.removeCallbacks(delayRunnable);
	   }
	   
	/**
	 * A null list reports failure; an empty list starts no connection and posts nothing.
	 * Connection is only attempted on API 15 and above.
	 */
	private void searchDevice() {
		List<BluetoothDevice> a2dpDevices = null;
		try {
			a2dpDevices = mBluetoothA2dpManager.getConnectedDevices();
		} catch (Exception e) {
			DLog.e(TAG, "BTManager", e);
		}
		if (a2dpDevices == null) {
			onConnectionFail();
		} else {
			 DLog.i(TAG, "searchDevice a2dpDevices" + a2dpDevices.size());
			 for (BluetoothDevice device : a2dpDevices) {
				 DLog.d(TAG, "Try to connect |A2DP| to " + device.getName());
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					 connect(device);
			 }
		}
	}
	
	public int getState() {
		return mState;
	}
	
	/**
	 * The message carries no argument, so receivers must call getState to read the new value.
	 */
	private void setState(int state) {
		DLog.d(TAG, "changed state " + mState + " to " + state);
		mState = state;
		mHandler.obtainMessage(Connector.MSG_BT_STATE_CHANGED).sendToTarget();	
	}

	public boolean isConnected() {
		return mState == ST_CONNECTED;
	}

	/**
	 * ST_CONNECTING is set before the thread starts. When searchDevice loops over several A2DP
	 * devices, each later call therefore returns early, and only the first device is tried.
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (mState == ST_CONNECTED) {
			return;
		} else if (mState == ST_CONNECTING) {
			DLog.d(TAG, "already connecting");
			return;
		}
		
		if (mAdapter == null || !mAdapter.isEnabled()) {
			onConnectionFail();
			return;
		}
		
		setState(ST_CONNECTING);
		
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}
	
	/**
	 * Only the read thread is cancelled here. Closing its streams ends the blocked read with an
	 * exception, and the read loop then resets the state through connectionLost.
	 */
	public synchronized void disconnect() {
		DLog.d(TAG, "disconnect");
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null; 
		}
	}

	public BluetoothDevice getDevice() {
		if (mState == ST_CONNECTED && mSocket != null) {
	        return mSocket.getRemoteDevice();
		}
		return null;
	}
	
	private class ConnectThread extends Thread {

		BluetoothDevice mBluetoothDevice;

		public ConnectThread(BluetoothDevice device) {
			super();
			this.mBluetoothDevice = device;
		}

		/**
		 * At most two attempts are made: startConnecting returns 1 on success and -1 on any
		 * failure.
		 */
		public void run() {
			int result = startConnecting(mBluetoothDevice);
			if ( result == -1) {
				// retry once after a failed attempt
				result = startConnecting(mBluetoothDevice);
			}

			if (result == 1) {
				return;
			}
			
			DLog.d(TAG, "no Zik or Zikmu devices result="
					+ result);
			onConnectionFail();
		}

		/**
		 * The hidden getServiceChannel is called by reflection. The loop stops after the first
		 * call that does not throw, so the second UUID is used only if the first throws; -1 is
		 * returned if both throw.
		 */
		private int getRfcommChannel(BluetoothDevice device) {
			int rfcommChannel = -1;
			for (UUID uuid : uuids) {
				try {
					Method m = device.getClass().getMethod(
							"getServiceChannel", ParcelUuid.class);
					rfcommChannel = (Integer) m.invoke(device, new ParcelUuid(
							uuid));
					break;
				} catch (Exception e) {
					DLog.e(TAG, "get service channel overall error: ", e);
				}
			}

			return rfcommChannel;
		}

		/**
		 * On any exception the socket is closed and nulled before the next UUID is tried, so
		 * mSocket is non-null afterwards only if a connect succeeded.
		 */
		private void tryConnectWithSocket(BluetoothDevice device) {
			for (UUID uuid : uuids) {
				try {
					mSocket = device
							.createInsecureRfcommSocketToServiceRecord(uuid);
					DLog.d(TAG, "socket connecting");
					mSocket.connect();
					DLog.d(TAG, "socket connected");

					break;

				} catch (Exception e) {
					DLog.e(TAG, "BTManager", e);
					closeSocket();
				}
			}

		}

		private void closeSocket() {
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
					DLog.e(TAG, "BTManager", e);
				}
				mSocket = null;
			}
		}

		/**
		 * Discovery is cancelled before the socket is opened.
		 */
		private int startConnecting(BluetoothDevice device) {
			try {
				int rfcommChannel = getRfcommChannel(device);
				mAdapter.cancelDiscovery();

				DLog.d(TAG, "obtain channel - " + rfcommChannel);


				String model = Build.MODEL;
				// && binds tighter than ||: the branch runs when the channel is known on SDK 17+,
				// or on any model containing F-10D. Example: channel 3 on SDK 19 opens channel 3
				// by reflection; channel -1 on SDK 19 falls to the UUID loop.
				if (rfcommChannel > -1 && Build.VERSION.SDK_INT >= 17
						|| model.contains("F-10D")) {
					DLog.d(TAG, "know channel or sdk >= 17");
					Method m = device.getClass().getMethod(
							"createInsecureRfcommSocket", new Class[] { int.class });
					mSocket = (BluetoothSocket) m.invoke(device, rfcommChannel);
					DLog.d(TAG, "socket connecting");
					mSocket.connect();
					DLog.d(TAG, "socket connected");
				} else {
					DLog.d(TAG, "sdk >=  10");
					tryConnectWithSocket(device);
					// A null socket means every UUID failed, and throwing sends this case to the
					// shared failure path that returns -1.
					if (mSocket == null) {
						throw new IOException("no service socket connected");
					}
				}
			} catch (Exception e) {
				DLog.e(TAG, "connecting error", e);
				closeSocket();
				return -1;
			}

			DLog.d(TAG, "successful connection");

			mDevice = device;
			// mConnectThread is cleared under the same monitor that connect uses. The state stays
			// ST_CONNECTING until the first read.
			synchronized (BTManager.this) {
				mConnectThread = null;
			}
			onSocketConnected();

			return 1;
		}
	}

	/**
	 * mState is set directly without MSG_BT_STATE_CHANGED; only the failure message is posted.
	 */
	private void onConnectionFail() {
		mState = ST_NOT_CONNECTED; 
		mHandler.obtainMessage(Connector.MSG_BT_CONNECTING_FAIL).sendToTarget();
	}
	
	/**
	 * MSG_BT_CONNECTION_LOST is posted before setState sends MSG_BT_STATE_CHANGED, so handlers see
	 * the loss first.
	 */
	private synchronized void connectionLost() {
		mDevice = null;
        setFimwareUpdatingMode(false);
        DLog.d(TAG, "Connection Lost");
        
        if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null; 
        }
        
        if (mSocket != null) {
        	mSocket = null;
        }
        
        mHandler.obtainMessage(Connector.MSG_BT_CONNECTION_LOST).sendToTarget();

        setState(ST_NOT_CONNECTED);
	}
	
	protected void setFimwareUpdatingMode(boolean mode) {
		this.isUpdatingMode = mode;
	}
	
	protected boolean getFimwareUpdatingMode() {
		return this.isUpdatingMode;
	}
	
	/**
	 * Send message to device
	 * 
	 * @param out
	 *            - byte array with message into
	 */
	public void send(byte[] out) {
		// Outside the connected or session-opening states the data is silently dropped. The write
		// runs on the caller's thread while holding the manager lock.
		synchronized (this) {
			if (mState != ST_CONNECTED && !isOpeningSession) {
				return;
			}
			if (mConnectedThread != null) {
				mConnectedThread.write(out);
			}
		}
	}

	/**
	 * Runs on ConnectThread. The read thread is started before openSession so that it is already
	 * reading when the session reply arrives.
	 */
	private void onSocketConnected() {
		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		// Start the thread to manage the connection and perform transmissions
		try {
			mInStream = this.mSocket.getInputStream();
			mOutStream = mSocket.getOutputStream();
			mConnectedThread = new ConnectedThread();
			mConnectedThread.start();
			openSession();
		} catch (Exception e) {
			DLog.e(TAG, "BTManager", e);
			connectionLost();
		}
	}

	private void openSession() {
		DLog.d(TAG, "open session");
		isOpeningSession = true;
		send(Protocol.getSystemRequest((byte) 0));
	}
	
	/**
	 * This thread runs during a connection with a remote device. It handles all
	 * incoming and outgoing transmissions.
	 */
	private class ConnectedThread extends Thread {
		
		private ByteArrayOutputStream arMessage;

		public ConnectedThread() { }

		public void run() {
			// One 4096-byte buffer is reused, and each read is handled as a complete unit together
			// with its length.
			byte[] readArray = new byte[4096];
			int readLength;
	        while (true) {
				try {
					readLength = mInStream.read(readArray);
					
					printLogMessage(readArray, readLength);
					// The first read after openSession is treated as the session reply: it is only
					// logged and then moves the state to ST_CONNECTED.
					if (isOpeningSession) {
						DLog.d(TAG, "session is opened");
						isOpeningSession = false;
						setState(ST_CONNECTED);
					} else {
						pars(readArray, readLength);
					}
				} catch (Exception e) {
					DLog.e(TAG, "BTManager", e);
					connectionLost();
					break;
				}
			}
		}

		private void printLogMessage(byte[] readArray, int readLength) {
			String logMes = null;
			try {
				logMes = new String(readArray, 0, readLength, "UTF-8");
			} catch (Exception e) {
				DLog.e(TAG, "BTManager", e);
			}
			DLog.d(TAG, "===== | Read from soket | ===== \n" + logMes + " " + "\n===== | End | =====");
		}

		/**
		 * Two bytes are read as a signed big-endian short: {0x01, 0x02} gives 258, and {0xFF,
		 * 0xFF} gives -1.
		 */
		private int getPktId(byte[] lastPktId) {
			int pktId = -1;
			try {
				ByteBuffer bb = ByteBuffer.wrap(lastPktId);
				bb.order(ByteOrder.BIG_ENDIAN);
				pktId = bb.getShort();
			} catch (Exception e) {
				DLog.e(TAG, "BTManager", e);
			}
			return pktId;
		}
		
		/**
		 * In firmware mode, bytes 3 to 6 are a protocol code, byte 7 the packet type, bytes 8 to 9
		 * the packet id and bytes 10 to 11 a length. Only the id and type are posted, as arg1 and
		 * arg2. A read shorter than 12 bytes throws, is rethrown as IllegalStateException, and
		 * ends the read loop through connectionLost.
		 */
		private void pars(byte[] response, int bytes) {
			if (getFimwareUpdatingMode()) {
				try {
					byte[] data = new byte[bytes];

					DLog.d(TAG, "response l " + response.length);
					DLog.d(TAG, "==bytes " + bytes);
					DLog.d(TAG, "==data l = " + data.length);

					System.arraycopy(response, 0, data, 0, data.length);
					
					for (byte b : data) {
						DLog.d(TAG, "==FIRM== byte = " + b);
					}

					byte[] protocolCode = new byte[4];
					System.arraycopy(data, 3, protocolCode, 0,
							protocolCode.length);

					byte pktType = data[7];

					byte[] lastPktId = new byte[2];
					System.arraycopy(data, 8, lastPktId, 0, lastPktId.length);
					DLog.e(TAG, Arrays.toString(lastPktId));

					byte[] dataLen = new byte[2];
					System.arraycopy(data, 10, dataLen, 0, dataLen.length);

					int pktId = getPktId(lastPktId);

					mHandler.obtainMessage(Connector.MSG_BT_FIRMWARE, pktId, pktType).sendToTarget();
				} catch (Exception e) {
					DLog.e(TAG, "BTManager", e);
					throw new IllegalStateException(e);
				}
			} else {
				procesRF(response, bytes);
			}
		}

		/**
		 * Index errors from Protocol.getInMessages drop the whole read, and messages with empty
		 * data are skipped.
		 */
		private void procesRF(byte[] response, int bytes) {
			List<InMessage> inMessageList = null;
			try {
				inMessageList = Protocol.getInMessages(response, bytes);
			} catch (ArrayIndexOutOfBoundsException e) {
				DLog.e(TAG, "BTManager", e);
			}
			if (inMessageList != null)
				for (InMessage mes : inMessageList) {
					if (mes.getData() != null && mes.getData().length > 0)
						checkMesage(mes);
				}
		}
		
		/**
		 * When getY() is above 1, the data is appended to arMessage, and once getY() equals getX()
		 * the joined bytes are posted and the buffer is reset. For example, parts with Y=2,X=3 and
		 * then Y=3,X=3 post one string. Any getY() of 1 or less is posted at once.
		 */
		private void checkMesage(InMessage inMessage) {
			if (inMessage.getY() > 1) {
				if (arMessage == null) {
					arMessage = new ByteArrayOutputStream();
					try {
						arMessage.write(inMessage.getData());
					} catch (IOException e) {
						DLog.e(TAG, "BTManager", e);
					}
				} else {
					try {
						arMessage.write(inMessage.getData());
					} catch (IOException e) {
						DLog.e(TAG, "BTManager", e);
					}
				}
				if (inMessage.getY() == inMessage.getX()) {

					// new String here decodes with the platform default charset.
					mHandler.obtainMessage(Connector.MSG_BT_RESPONSE, new String(arMessage.toByteArray())).sendToTarget();
					arMessage = null;
				}

			} else {
				mHandler.obtainMessage(Connector.MSG_BT_RESPONSE, new String(inMessage.getData())).sendToTarget();
			}
		}

		/**
		 * Write to the connected OutStream.
		 * 
		 * @param buffer
		 *            The bytes to write
		 */
		public void write(byte[] buffer) {
			try {
				mOutStream.write(buffer);

			} catch (Exception e) {
				DLog.e(TAG, "Exception during write" + e.getMessage(), e);
			}
		}

		/**
		 * This locks the thread object, not the manager. An IOException stops the sequence,
		 * leaving the later resources and all three fields unchanged.
		 */
		public synchronized void cancel() {
			try {
				mInStream.close();
				mOutStream.close();
				mSocket.close();
				
				mInStream = null;
				mOutStream = null;
				mSocket = null;
			} catch (IOException e) {
				DLog.e(TAG, "Closing of mSocket failed", e);
			}
		}
	}
	
	/**
	 * Asks the headset helper to connect the last device reached by socket; mDevice is null after
	 * connectionLost, and errors are only logged.
	 */
	public void fixIssuesOnHtcDevices() {
		try {
			mBluetoothHeadset.connect(mDevice);
		} catch (Exception e) {
			DLog.e(TAG, e.getMessage(), e);
		}
	}

	
	
}
