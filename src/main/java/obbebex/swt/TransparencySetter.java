package obbebex.swt;

public interface TransparencySetter {
	/**
	 * Set alpha-value
	 * @param alpha range between 0 and 0xff.
	 */
	public void setAlpha(int alpha);
}
