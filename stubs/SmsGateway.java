import javax.microedition.lcdui.Display;

/**
 * Stand-in for the premium SMS billing service, which cannot be had here. It sends no message and
 * always answers unpaid. Only a test's own call to setPaid may make it answer paid.
 */
public class SmsGateway {
    private boolean paid = false;

    public SmsGateway(GameCanvas canvas, Display display) {
    }

    /**
     * Returns whether the purchase was paid.
     */
    public boolean sendPostfixSms(int item) {
        return paid;
    }

    void setPaid(boolean paid) {
        this.paid = paid;
    }
}
