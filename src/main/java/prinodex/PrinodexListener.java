/*
 * Base class for listener plugins. Both callbacks do nothing, so a subclass overrides only the one
 * it needs, and getSession reaches the PrinodexSession through the plugin's connection.
 */
package prinodex;

import app.runtime.factory.BleConnection;

import app.runtime.factory.BlePlugin;

import app.log.Logger;

/**
 * <p>Optional callback that can be passed in
 * {@link PrinodexDevice#register(String, PrinodexListener)} and receives the device's samples and frames.</p>
 */

public class PrinodexListener extends BlePlugin implements PrinodexModule.SampleListener, PrinodexModule.FrameListener
{
	public PrinodexListener()
	{
		super();
	}

	public PrinodexListener(Logger logger)
	{
		super(logger);
	}

	@Override
	public void onSample(byte[] rawData, int pctDy, int pctSpo2, double temp, int modCnt, int qLvl, int ldMtrHlth){}
	@Override
	public void onFrame(byte[] rawData, int offset, float[] red, float[] ir, float ax, float ay, float az){}

	public PrinodexSession getSession()
	{
		BleConnection connection = this.getConnection();
		// This yields null when the plugin has no connection or the connection is not a
		// PrinodexDevice, since instanceof is false for null.
		if(connection instanceof PrinodexDevice)
		{
			return ((PrinodexDevice)connection).getSession();
		}
		return null;
	}
}
