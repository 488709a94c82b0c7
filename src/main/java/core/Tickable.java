package core;

/**
 * An interface that specifies the tick method.
 */
public interface Tickable {
	/**
	 * Do a turn of something.
	 * 让东西转的 方法
	 */
	public void tick();
}
