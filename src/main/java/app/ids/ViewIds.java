package app.ids;

/**
 * Compile-time constants: callers inline these values, so changing one means recompiling every
 * caller.
 */
public final class ViewIds {

	public static final int firstId = 2131362593;
	public static final int secondId = 2131363337;
	public static final int thirdId = 2131363637;

	/** From app.resources.ViewIds (the same holder under another package). Set in a static block, so callers do not inline it. */
	public static final int layoutId;

	static {
		layoutId = 2131362284;
	}
}
