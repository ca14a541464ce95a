package android.playrific.file;

/**
 * Told by FetchFileTask, on the main thread, how a download ended.
 */
public interface FetchFileTaskDelegate {

	/** The file was downloaded; aPath is where it is kept */
	public void onFetchFileTaskSuccess(String aPath);

	/** The file could not be downloaded; aErrorMsg says why */
	public void onFetchFileTaskError(String aErrorMsg);
}
