package helper;

/**
 * The screen that LocalService reports to while it is bound.
 */
public interface StreamListener {
    /**
     * mode is a Toast duration, as ShowMessageTask uses it.
     */
    void showMessage(String message, int mode);
}
