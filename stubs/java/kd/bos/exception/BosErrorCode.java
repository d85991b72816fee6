// Stand-in for the host platform's base error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode fulltextException = new ErrorCode("bos.fulltext", "%s");
}
