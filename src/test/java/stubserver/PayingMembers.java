package stubserver;

/**
 * Web-site members who pay by carrier or card, for the tests alone: the MyAPI stand-in answers
 * unpaid unless test code puts members in before the server starts.
 */
public final class PayingMembers {

    private PayingMembers() {
    }

    public static void addToMyApi() {
        MyApi.siteMembers.put("a0000000000000000000000000spmode", "SPMODE");
        MyApi.siteMembers.put("a00000000000000000000000000auezp", "AUEZP");
        MyApi.siteMembers.put("a000000000000000000000000000sbps", "SBPS");
        MyApi.siteMembers.put("a00000000000000000000000softbank", "SOFTBANK");
        MyApi.siteMembers.put("a0000000000000000000000000credit", "CREDIT");
    }
}
