package gui.quickhull3d;

/**
 * Internal error that should never occur or represents a catastrophic
 * failure.
 */
@SuppressWarnings("serial")
public class InternalErrorException extends RuntimeException {
   /**
    * Wraps the message only and is unchecked, so callers need not declare it.
    */
   public InternalErrorException (String msg) {
      super (msg);
   }
}
