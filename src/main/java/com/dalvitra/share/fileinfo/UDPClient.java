/*
 * Exchanges text commands with the device over UDP port 1403 and turns its replies into follow-up
 * commands, retries and results for a caller's Handler. SendUDPData sends "id#command" on an
 * AsyncTask and starts a thread that waits for replies; AnalyseReceiveData checks each
 * "id#mac#text" reply and picks an action, which the thread carries out by posting to
 * mCommHandler, which resends or sends the chained command. The context, caller handler, address,
 * command ID, device MAC, ID error count and receive timeout are static, so all instances share
 * them. Construct, optionally call Connect to reset state, send, then Disconnect to close the
 * socket and drop pending retries.
 */
package com.dalvitra.share.fileinfo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.util.EncodingUtils;

public class UDPClient {
	private static final String TAG                  = "UDPClient";
	private static final int    DEVICE_PORT          = 1403;
	
	/**
	 * mComState values: idle, awaiting the acknowledgment of a send, or awaiting the data reply
	 * that follows it.
	 */
	private static final int    COM_IDLE             = 0;
	private static final int    COM_REV_OK           = 1;
	private static final int    COM_REV_DATA         = 2;
	
	private static final int    SEND_NEXT_DATA       = 0;
    private static final int    SEND_DATA_AGAIN      = 1;
    private static final int    RECV_NEXT_DATA       = 2;
    
    private static final int    COMM_DATA_ERROR      = 3;
    private static final int    COMM_SOCK_ERROR      = 4;
    private static final int    COMM_NONE_STATE      = 5;
	
	private static Context      mContext             = null;
	private static Handler      mHandler             = null;
	private DatagramSocket      ClientSocket;	
	private static String       ipAddr               = "192.168.168.1";
	private byte[]              sendData;
 	
	private static long         cmdTag               = 0;
	private static long         cmdID                = 0;
	private String              sendCmd;
	private String              nextCmd;
	private int                 errorRetry;
	private int                 mComState;	
	private int                 mRepeatCount;
	private boolean             isContinue;
	private boolean             mIsProcessing;
	AsyncTask<Void, Void, Void> mSendDataTask         = null;
	private Thread              mReceiveTaskThread    = null;
	private boolean             recv_thread_running   = false;
	private static String       mMacAddr              = null;  
	private static int          mErrorIDCount         = 0;
	private static int          receiveTimeout        = 5000;
	
	/**
	 * Built with the no-argument Handler constructor, so its messages run on the looper of the
	 * thread that created this object, not on the receive thread.
	 */
	private Handler mCommHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case SEND_NEXT_DATA:
					Debug("Send Next Data Message Received");
					SendUDPData(nextCmd);				
					break;			
				case SEND_DATA_AGAIN:
					// Retry budget: errorRetry going from 0 to 1 and from 1 to 2 resends the same
					// command; reaching 3 reports error 188 and stops the receive loop.
					errorRetry++;
					if (errorRetry >= 3) {
				    	SendErrorMessage(188, "Receive Data Error");
				    	recv_thread_running = false;
					} else {
						SendUDPData(sendCmd);
					}
					break;
			}
	    }
	};
	
	public UDPClient(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		ipAddr = context.getSharedPreferences("setting_info_save", Context.MODE_PRIVATE)
				.getString("ipaddress_info_key", ipAddr);
		try {
			if(ClientSocket != null) {
				if(ClientSocket.isBound()) {
					ClientSocket.close();
				}			
			}
			// An unconnected socket on any free local port; on failure ClientSocket stays null,
			// error 191 goes to the caller, and later sends only log it.
			ClientSocket = new DatagramSocket();			
		} catch (SocketException e) {
			e.printStackTrace();
			Debug(e.toString());
			SendErrorMessage(191, "Fail Creating of UDP Socket");
		}
		
		mIsProcessing = false;	
		mMacAddr = null;
	}
	
	public void Connect(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mComState = COM_IDLE;
	    sendCmd = null;
	    // Shorter than the 5000 ms initial value; this only resets state and leaves the socket as
	    // it is.
	    receiveTimeout = 3000;
	}
	
	public void SendUDPData(String data) {
		// If the previous receive thread is still running, waits 10 ms once, then drops the
		// reference without joining it.
		if (mReceiveTaskThread != null) {
			if (mReceiveTaskThread.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
			}
		}
		if (mReceiveTaskThread != null) {
			mReceiveTaskThread = null; 
		}
		
		Debug("Send Command");
		
		cmdTag++;
		// Example: with cmdID at 2, sending getApStatus gives the packet text 3#getApStatus, and a
		// reply in the data stage must echo 3.
		cmdID++;
		sendCmd = data;
		// Cleared so a follow-up is sent only if analysis of the new reply sets one.
		nextCmd = null;
		data = String.valueOf(cmdID) + "#" + sendCmd;
		
		Debug("send command = " + data);
		sendData = data.getBytes();
		
		mSendDataTask = new AsyncTask <Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (ClientSocket == null) {
					Debug("ClientSocket is null");
				} else {
					InetAddress addr = null;
					try {
						addr = InetAddress.getByName(ipAddr);
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
						
						Debug("Unknown Host Exception");
						SendErrorMessage(187, "Unknown Host Exception");
					}
					DatagramPacket sendPacket = 
							new DatagramPacket(sendData, sendData.length, addr, DEVICE_PORT);
					try {
						// Set before sending so that the first reply is read as the
						// acknowledgment.
						mComState = COM_REV_OK;
						ClientSocket.send(sendPacket);
						Debug("Send data successfully");
					} catch (IOException e) {
						e.printStackTrace();
						
						Debug("UDP Command Send Error");
						SendErrorMessage(187, "UDP Command Send Error");
					}
				}	
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}			
		};
		
		mSendDataTask.execute();
		
		// The receive thread starts at once, alongside the send task, and loops while
		// recv_thread_running stays true.
		recv_thread_running = true;
		UDPReceiveTask receiveTask = new UDPReceiveTask();
		mReceiveTaskThread = new Thread(receiveTask);
		mReceiveTaskThread.start();	
	}
	
	private void setNextCommand(String data) {
	    nextCmd = data;
	}
	
	private int AnalyseReceiveData(String data) { 
		// A reply must split into exactly three parts: id, MAC and text. Example: 3#mac#rsv_ok
		// passes, while a text holding a # or an empty text, as in 3#mac#, fails and the command
		// is sent again.
		String[] strArray = data.split("#");
		if (strArray.length != 3) {
			Debug("result Array != 3, Send Again");
			return SEND_DATA_AGAIN;
		} else {
			// The first valid reply pins the device MAC; a later reply with a different one ends
			// the exchange as a socket error.
			if (mMacAddr == null) {
				mMacAddr = strArray[1];			
			} else {
				if (!mMacAddr.equals(strArray[1])) {
					ShowMessage("Please wifi see");
					
					return COMM_SOCK_ERROR;
				}
			}
			// IDs are only checked in the data stage. mErrorIDCount is only ever incremented, so
			// the first two mismatches resend and every later one gives COMM_DATA_ERROR.
			if (mComState == COM_REV_DATA) {
				String idStr = String.valueOf(cmdID);
				if (!idStr.equals(strArray[0])) {
					Debug("Msg ID Different ; " + idStr + ", result = " + strArray[0]);  
					mErrorIDCount = mErrorIDCount + 1; 
					if (mErrorIDCount < 3) {
			    	    return SEND_DATA_AGAIN;
			        }
					else {
				        return COMM_DATA_ERROR;
					}
				}
			}
			
			String resultStr = strArray[2];
			mIsProcessing = true;
			errorRetry = 0;
			// Network status texts return SEND_NEXT_DATA; the receive loop schedules a follow-up
			// only when nextCmd is set.
			if(resultStr.toLowerCase().contains("please re-connect")) {
				receiveTimeout = 40000;
				mRepeatCount = 0;
				return SEND_NEXT_DATA;
			} else if(resultStr.toLowerCase().contains("connected the network")
					|| resultStr.toLowerCase().contains("unable to join the network")){
				mRepeatCount++;
				return SEND_NEXT_DATA;				
			} else {
				errorRetry = 0;
				mRepeatCount = 0;
				Debug("ComState : " + mComState);
				// receiveTimeout set here serves twice: as the socket timeout for the next read
				// and as the delay before a chained command is sent.
				switch (mComState) {
				case COM_REV_OK :
					boolean bApStatus = false;
					if ("rsv_ok".equals(resultStr.toLowerCase())) {
						Debug("ComState ; Receive ok");
						mComState = COM_IDLE;
						bApStatus = true;
						// The first matching name wins. Example: an acknowledged setApmode leaves
						// the state idle and sends getApStatus after 12000 ms; setSecure sends
						// MySettingSSID after 8000 ms; loadDefault sends getSyStatus after 40000
						// ms.
						if (sendCmd.contains("setApmode")) {
							receiveTimeout = 12000;
						}
						else if(sendCmd.contains("setSecure")) {
							receiveTimeout = 8000;
							setNextCommand("MySettingSSID");
					        return SEND_NEXT_DATA;		
					    }
					    else if (sendCmd.contains("wifiConnectAp")) {   
						    receiveTimeout = 30000;
				        }
				 	    else if (sendCmd.contains ("loadDefault")) {
						    receiveTimeout = 40000;
						    bApStatus = false;
						} 
					    else if(sendCmd.contains("checkFW")) {
						    // Commands that return data move to COM_REV_DATA and keep the loop
						    // reading, with a longer timeout for the data reply.
						    mComState = COM_REV_DATA;
					        receiveTimeout = 40000;
					    } 
					    else if(sendCmd.contains("downFW")) {
						    mComState = COM_REV_DATA;
					        receiveTimeout = 60000;
					    } 
					    else if(sendCmd.contains("updateFW")) {
						    mComState = COM_REV_DATA;
						    receiveTimeout = 40000;
					    }
					    else {
						    mComState = COM_REV_DATA;
						    receiveTimeout = 20000;						
			    	    }
					    Debug("Changed mComState =  " + mComState);						
					    if (mComState == COM_IDLE) {
						    if (bApStatus) {
							    setNextCommand("getApStatus");
						    }
						    else {
							    setNextCommand("getSyStatus");
						    }
						    return SEND_NEXT_DATA;
					    } 
					    return RECV_NEXT_DATA;
					} else {
						// Any reply other than rsv_ok while awaiting the acknowledgment ends the
						// exchange with error 186.
						ShowMessage("Receive Data Error");
						return COMM_DATA_ERROR;
					}			
				case COM_REV_DATA :
				    Debug("ComState : Receive Data");
				    mComState = COM_IDLE;
			    	// The reply text goes to the caller as message 192, and COMM_NONE_STATE ends
			    	// the receive loop.
			    	if(resultStr != null) {
				    	Message msg = new Message();
				    	msg.what = 192;
				        msg.obj = resultStr;
					    mHandler.sendMessage(msg);
				    }
				    else {
					    isContinue = false;
					    ShowMessage("Received Data Error");
				    }
				    return COMM_NONE_STATE;
				default :
					Debug("ComState : Default");
					isContinue = false;
					return COMM_NONE_STATE;
				}
			}
		}
	}
	
	/**
	 * Used with 186 and 188 for reply errors, 187 for address or send failures and 191 for socket
	 * creation; mHandler must already be set.
	 */
	private void SendErrorMessage(int msgID, String errorMsg) {
		Message msg = new Message();
		msg.what = msgID;
		msg.obj = errorMsg;
		mHandler.sendMessage(msg);
	}
	
	public void Disconnect() {
		Debug("UDPSocket Disconnect");
		recv_thread_running = false;
		if (ClientSocket != null ) { 
		    // Closing the socket makes a blocked receive throw; since the flag is already false,
		    // the catch then sends no retry.
		    ClientSocket.close();
		}
		ClientSocket = null;	
		// Drops any pending retry or delayed chained command so nothing is sent after
		// disconnecting.
		mCommHandler.removeMessages(SEND_NEXT_DATA);
		mCommHandler.removeMessages(SEND_DATA_AGAIN);
		if (mReceiveTaskThread != null) {
		    if (mReceiveTaskThread.isAlive()) {
				try {
				    Thread.sleep(10);
				} catch (InterruptedException e) {
				    e.printStackTrace();
				}
		    }
	    }
	    if (mReceiveTaskThread != null) {
	    	mReceiveTaskThread = null;
	    }						
	}	
	
	private void ShowMessage(String msg) {
		Debug(msg);
	}
	
	private void Debug(String str) {
		Log.d(TAG, "UDPClient = " + str);
	}
	
	private class UDPReceiveTask implements Runnable {
		@Override
		public void run() {
			while(recv_thread_running) {
				if(ClientSocket == null) {
					Debug("ClientSocket is null");
					recv_thread_running = false;
					break;						
				} else {
					byte[] recvData = new byte[2048];
					DatagramPacket recvPacket = new DatagramPacket(recvData, recvData.length);			
					try {
						Debug("Receive data before, Timeout = " + receiveTimeout);
						// Set before each read because AnalyseReceiveData may have changed the
						// timeout after the previous reply.
						ClientSocket.setSoTimeout(receiveTimeout);
						ClientSocket.receive(recvPacket);
						Debug("Receive data after");
						// getData returns the whole 2048-byte buffer, so the unused tail decodes
						// as NUL characters, which the next line removes.
						String result = EncodingUtils.getString(recvPacket.getData(), "UTF-8");
						result = result.replaceAll("\0", "");
						Debug("Response Data = " + result);
					
						int ret = AnalyseReceiveData(result);
						switch (ret) {
						case SEND_NEXT_DATA :
							Debug("Send Next Data " + ", after " + receiveTimeout + " , Command = " + nextCmd);						
							// Ends this loop; the chained command is posted after receiveTimeout
							// ms and starts a new send and a new receive thread.
							recv_thread_running = false;
							if(nextCmd != null) {
								Message msg = new Message();
								msg.what = SEND_NEXT_DATA;
								mCommHandler.sendMessageDelayed(msg, receiveTimeout);						
							}
							break;
						case SEND_DATA_AGAIN :
							Debug("Send Data Again");
							recv_thread_running = false;
							if (errorRetry < 3) {
								Message msg = new Message();
								msg.what = SEND_DATA_AGAIN;
								mCommHandler.sendMessage(msg);	
							} else {
								SendErrorMessage(186, "Receive Data Error");
							}
							break;
						case RECV_NEXT_DATA :
							Debug("Receive Next Data");
							recv_thread_running = true;
							break;
						case COMM_DATA_ERROR :
						case COMM_SOCK_ERROR :
							Debug("COMM Error");
							recv_thread_running = false;
					    	SendErrorMessage(186, "Receive Data Error");
							break;
						// COMM_NONE_STATE stops the loop; falling through only reaches the break.
						case COMM_NONE_STATE :
							recv_thread_running = false;
						default : 
							break;
						}		
					} catch (IOException e) {
						e.printStackTrace();
						
						Debug("Communication Receive Error");
					    // A read timeout also lands here; while the loop is still meant to run,
					    // the same command is resent, and the loop exits either way.
					    if(recv_thread_running) {
						    Message msg = new Message();
	     					msg.what = SEND_DATA_AGAIN;
		    				mCommHandler.sendMessage(msg);	
					    }
						break;
					}
				}				
			}	
		}			
	}

}
