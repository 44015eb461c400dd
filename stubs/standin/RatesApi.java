/*
 * Stand-in for the billing server's call-rate lookup, api/checkRate.jsp?username=..&country=..:
 * answers the asked country's rows from its own rate table as "destinationCode,serviceType,rate"
 * joined by "</br>"; a country without rates gets an empty reply.
 */
package standin;

import java.util.Map;

public class RatesApi {
    static final Map<String, String[]> RATES = Map.of(
            "Bangladesh", new String[]{"880,Landline,0.0200", "8801,Mobile,0.0250", "8801,SMS,0.0400", "88017,Mobile,0.0300"},
            "Canada", new String[]{"1,Landline,0.0100", "1,Mobile,0.0100"},
            "India", new String[]{"91,Landline,0.0150", "917,Mobile,0.0180"},
            "United Kingdom", new String[]{"44,Landline,0.0120", "447,Mobile,0.0450"},
            "United States", new String[]{"1,Landline,0.0090", "1,Mobile,0.0090"});

    static void install(BillingServer billing) {
        billing.on("api/checkRate.jsp", params -> String.join("</br>", RATES.getOrDefault(params.get("country"), new String[0])));
    }
}
