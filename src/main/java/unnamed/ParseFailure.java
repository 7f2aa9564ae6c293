package unnamed;

/**
 * Class that represents a Parse Error during a request
 */
@SuppressWarnings("unused")
public class ParseFailure extends RequestFailure {

    /**
     * A RequestFailure for parse errors; both constructors mirror the parent's.
     */
    public ParseFailure() {
    }

    public ParseFailure(Throwable cause) {
        super(cause);
    }

}
