package filter;

/**
 * Checked exception whose message carries an ErrorNumber code or a native return code as text.
 */
public class SelnolixException extends Exception {
	private static final long serialVersionUID = 1L;
		
	public SelnolixException(String info){
		super(info);
	}
}
