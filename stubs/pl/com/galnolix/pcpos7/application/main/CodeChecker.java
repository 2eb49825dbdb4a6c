// Stand-in for the product (QR) code verification service of the shop: there is none here, so every
// check fails, which ProductAdditionalDsAdapter reports as a code-check error.
package pl.com.galnolix.pcpos7.application.main;

import java.util.List;

import unnamed.Callback;
import unnamed.CodeCheckResult;

public class CodeChecker {

    public static List<CodeCheckResult> check(String code, String shopId, Callback completion) {
        throw new UnsupportedOperationException("Brak usługi kontroli kodów");
    }
}
