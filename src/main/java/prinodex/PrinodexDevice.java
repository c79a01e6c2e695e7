/*
 * Bridges a Prinodex BLE session to listener plugins. register hands the class, a constructor
 * reference, the name and a listener to the ConnectionManager. onOpen then builds a
 * PrinodexSession with calc and view both enabled and wires the session's open and close events to
 * this connection. It also routes every sample and frame from the module through dispatchSample or
 * dispatchFrame to each PrinodexListener plugin. The session field is set only in onOpen, so
 * before that runs getSession returns null and onClose does nothing.
 */
package prinodex;

import app.runtime.factory.BleConnection;

import app.runtime.factory.ConnectionManager;

import app.log.Logger;

/**
 * <p>Connection to a physical Prinodex device.</p>
 *
 * <p>Calling {@link #register(String, PrinodexListener)} provides an instance of this device;
 * samples and frames from the {@link PrinodexModule} are passed on to the registered {@link PrinodexListener} plugins.</p>
 */
public class PrinodexDevice extends BleConnection
{
	private PrinodexSession session;

	public PrinodexDevice(String name)
	{
		super(name);
	}

	@Override
	protected void onOpen()
	{
		session = new PrinodexSession(new Logger(logSink, "device"), true, true);
		session.setOpenListener( () ->  { PrinodexDevice.this.onOpenFinished(); });
		session.setCloseCallback((result) -> { PrinodexDevice.this.onDeviceClosed(result); });

		session.prinodexModule.setSampleListener((rawData, pctDy, pctSpo2, temp, modCnt, qLvl, ldMtrHlth) -> {
			PrinodexDevice.this.dispatchSample(rawData, pctDy, pctSpo2, temp, modCnt, qLvl, ldMtrHlth);
		});
		session.prinodexModule.setFrameListener((rawData, offset, red, ir, ax, ay, az) -> {
			PrinodexDevice.this.dispatchFrame(rawData, offset, red, ir, ax, ay, az);
		});

		// The module listeners are set before connect is called, so they are in place before any
		// notification can arrive.
		session.connect(name, 10000);

	}

	@Override
	protected void onClose()
	{
		if(session != null)
		{
			session.close();
		}
	}

	public PrinodexSession getSession()
	{
		return session;
	}


	public static void register(String name, PrinodexListener listener)
	{
		ConnectionManager.getInstance().getOrCreateConnection(PrinodexDevice.class, PrinodexDevice::new, name, listener);
	}

	private void dispatchSample(byte[] rawData, int pctDy, int pctSpo2, double temp, int modCnt, int qLvl, int ldMtrHlth)
	{
		this.plugins.dispatch(PrinodexListener.class, (listener) -> { listener.onSample(rawData, pctDy, pctSpo2, temp, modCnt, qLvl, ldMtrHlth); });
	}

	private void dispatchFrame(byte[] rawData, int offset, float[] red, float[] ir, float ax, float ay, float az)
	{
		this.plugins.dispatch(PrinodexListener.class, (listener) -> { listener.onFrame(rawData, offset, red, ir, ax, ay, az); });
	}
}
