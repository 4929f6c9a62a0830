package me.tenyears.futureline.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface between MessageService1 and MessageService2 (the form aidl generates for an
 * interface with startService() and stopService()): each service hands out a Stub that starts or
 * stops its peer, and a peer in another process calls it through the Proxy.
 */
public interface StrongService extends IInterface {

	void startService() throws RemoteException;

	void stopService() throws RemoteException;

	abstract class Stub extends Binder implements StrongService {
		private static final String DESCRIPTOR = "me.tenyears.futureline.services.StrongService";
		static final int TRANSACTION_startService = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_stopService = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local Stub when the binder lives in this process, otherwise a Proxy over it.
		 */
		public static StrongService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof StrongService) {
				return (StrongService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_startService:
				data.enforceInterface(DESCRIPTOR);
				startService();
				reply.writeNoException();
				return true;
			case TRANSACTION_stopService:
				data.enforceInterface(DESCRIPTOR);
				stopService();
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements StrongService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void startService() throws RemoteException {
				call(TRANSACTION_startService);
			}

			@Override
			public void stopService() throws RemoteException {
				call(TRANSACTION_stopService);
			}

			private void call(int code) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
