/*
 * Holds one background outcome, either a value or an exception; each constructor sets only its own
 * field, so the other getter returns null.
 */
package ua.renvato;

/**
 * What a GetData task hands to onPostExecute: either its result or the exception that stopped it.
 */
public class AsyncTaskResult<T> {

	private T result;
	private Exception error;

	public AsyncTaskResult(T result) {
		this.result = result;
	}

	public AsyncTaskResult(Exception error) {
		this.error = error;
	}

	public T getResult() {
		return result;
	}

	public Exception getError() {
		return error;
	}
}
