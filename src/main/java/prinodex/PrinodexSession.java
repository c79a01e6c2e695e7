package prinodex;

import app.runtime.factory.BaseBleDevice;

import app.log.Logger;

/**
 * <p> Aggregated {@link BaseBleDevice} holding the {@link PrinodexModule} and {@link StatusQuery} plugins.
 * The plugin instances are exposed as public members to allow access to them from the outside.</p>
 */
public class PrinodexSession  extends BaseBleDevice
{
	public final PrinodexModule prinodexModule;
	public final StatusQuery statusQuery;

	public PrinodexSession(Logger logger, boolean calcEnabled, boolean viewEnabled)
	{
		super(logger,
				new PrinodexModule(calcEnabled, viewEnabled),
				new StatusQuery());
		prinodexModule = getPlugin(PrinodexModule.class);
		statusQuery = getPlugin(StatusQuery.class);

	}
}
