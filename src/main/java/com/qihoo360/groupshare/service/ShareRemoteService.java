/*
 * Declares six binder calls and a Stub/Proxy pair that carry them between processes. Proxy writes
 * the interface token and then the arguments, transacts, and reads the status and any result from
 * the reply. Stub.onTransact checks the token and reads the same arguments in the same order,
 * writing the status before the result. Transaction codes are consecutive from
 * FIRST_CALL_TRANSACTION, so both sides must number the methods alike. asInterface returns the
 * local object inside one process and wraps a remote binder in a Proxy.
 */
package com.qihoo360.groupshare.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface the ShareService instances of several apps talk through to elect one master, in
 * the form the aidl tool generates: Stub is the service side, Proxy the caller side of a remote
 * binder.
 */
public interface ShareRemoteService extends IInterface {

	/**
	 * The client binder goes after the package name, and Stub reads them in that order.
	 */
	void addClientProcess(String packageName, IBinder client) throws RemoteException;

	void removeClientProcess(String packageName) throws RemoteException;

	int getServiceState() throws RemoteException;

	String getMasterName() throws RemoteException;

	void test(String packageName) throws RemoteException;

	void test2() throws RemoteException;

	abstract class Stub extends Binder implements ShareRemoteService {
		/**
		 * Sent at the start of every call; enforceInterface on the service side rejects a parcel
		 * carrying another token.
		 */
		private static final String DESCRIPTOR = "com.qihoo360.groupshare.service.ShareRemoteService";
		/**
		 * Codes are FIRST_CALL_TRANSACTION plus 0 to 5; the range check in onTransact relies on
		 * test2 having the highest one.
		 */
		static final int TRANSACTION_addClientProcess = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_removeClientProcess = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getServiceState = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getMasterName = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_test = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_test2 = IBinder.FIRST_CALL_TRANSACTION + 5;

		/**
		 * attachInterface is what lets queryLocalInterface hand back this object to callers in the
		 * same process.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The local object when the binder lives in this process, else a proxy to it. */
		public static ShareRemoteService asInterface(IBinder obj) {
			// A null binder gives null, so callers must check the result.
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof ShareRemoteService) {
				return (ShareRemoteService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// The descriptor query is answered before, and without, the token check.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside the six go to Binder's own handling.
			if (code < TRANSACTION_addClientProcess || code > TRANSACTION_test2) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws SecurityException when the caller's token differs from DESCRIPTOR.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_addClientProcess:
				addClientProcess(data.readString(), data.readStrongBinder());
				// The no-exception status is written before any result, as Proxy's readException
				// reads it first.
				reply.writeNoException();
				break;
			case TRANSACTION_removeClientProcess:
				removeClientProcess(data.readString());
				reply.writeNoException();
				break;
			case TRANSACTION_getServiceState:
				int state = getServiceState();
				reply.writeNoException();
				reply.writeInt(state);
				break;
			case TRANSACTION_getMasterName:
				String name = getMasterName();
				reply.writeNoException();
				reply.writeString(name);
				break;
			case TRANSACTION_test:
				test(data.readString());
				reply.writeNoException();
				break;
			// Only test2's code can land here, as the range check above leaves no other.
			default:
				test2();
				reply.writeNoException();
				break;
			}
			return true;
		}

		private static class Proxy implements ShareRemoteService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/** Sends one call (the string when hasArg, then the binder of addClientProcess); the caller recycles the reply. */
			private Parcel call(int code, String arg, IBinder binder, boolean hasArg) throws RemoteException {
				// Both parcels come from the pool; data is recycled in finally, while reply is
				// recycled here only on failure, since on success it goes back to the caller to
				// read and recycle.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (hasArg) {
						data.writeString(arg);
					}
					// Only addClientProcess carries a binder, written after its string to match
					// Stub's reading order.
					if (code == TRANSACTION_addClientProcess) {
						data.writeStrongBinder(binder);
					}
					// Flags 0 make a blocking call that waits for the reply.
					mRemote.transact(code, data, reply, 0);
					// Rethrows an exception the service wrote into the reply in place of the
					// no-exception status.
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					// Without this the pooled reply would be lost when transact or readException
					// throws.
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			@Override
			public void addClientProcess(String packageName, IBinder client) throws RemoteException {
				call(TRANSACTION_addClientProcess, packageName, client, true).recycle();
			}

			@Override
			public void removeClientProcess(String packageName) throws RemoteException {
				call(TRANSACTION_removeClientProcess, packageName, null, true).recycle();
			}

			@Override
			public int getServiceState() throws RemoteException {
				// The int comes right after the status header that call's readException has
				// already consumed.
				Parcel reply = call(TRANSACTION_getServiceState, null, null, false);
				int state = reply.readInt();
				reply.recycle();
				return state;
			}

			@Override
			public String getMasterName() throws RemoteException {
				Parcel reply = call(TRANSACTION_getMasterName, null, null, false);
				String name = reply.readString();
				reply.recycle();
				return name;
			}

			@Override
			public void test(String packageName) throws RemoteException {
				call(TRANSACTION_test, packageName, null, true).recycle();
			}

			@Override
			public void test2() throws RemoteException {
				call(TRANSACTION_test2, null, null, false).recycle();
			}
		}
	}
}
