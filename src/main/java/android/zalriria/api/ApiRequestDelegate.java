package android.zalriria.api;

/**
 * Receives the outcome of an ApiRequestTask: the JSON answer of the server, or an error message.
 * The answer is null when the request could not be made or the server did not answer 200.
 */
public interface ApiRequestDelegate {

	/** The task finished; aJson is the body the server sent, or null */
	public void onApiRequestResult(ApiRequestTask aTask, String aJson);

	/** The task failed with aMessage */
	public void onApiErrorResult(ApiRequestTask aTask, String aMessage);
}
