/*
 * Turns a loyalty answer into at most one DisplayMessage. Each constructor gathers text lines,
 * then toMessages wraps them in a single MessageResult tagged 'd' for the server-message form or
 * 'P' for the rewards form. When no line was gathered the result is an empty array instead. Both
 * forms send text through resolve, which swaps a numeric code for the catalog's text.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a loyalty answer for the cashier: the lines of the server's message (a line that is
 * a message code shows that message's text) as one dialog, or the rewards of a line (Rewards list:
 * Code and optional Message) as one printable message.
 */
class DiscountSettings {

    private final DisplayMessage[] messages;

    DiscountSettings(LoyaltyTransaction owner, String message, ResponseMessages catalog) {
        List<String> lines = new ArrayList<String>();
        // The message is split on \n, each line is trimmed and blank ones are dropped, so "\n 12
        // \n\n" yields one line: the catalog text of code 12 if found, else "12".
        for (String line : message.split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(resolve(line.trim(), catalog));
            }
        }
        messages = toMessages(owner, lines, 'd');
    }

    DiscountSettings(LoyaltyTransaction owner, DataRecord rewardData, ResponseMessages catalog) {
        List<String> lines = new ArrayList<String>();
        RecordList rewards = RecordUtils.listOf(rewardData, "Rewards");
        for (int i = 0; i < rewards.size(); i++) {
            DataRecord reward = (DataRecord) rewards.get(i);
            // Message wins over Code, and every reward adds a line, even one with empty text;
            // reward codes are not trimmed, so " 12" stays as text.
            lines.add(reward.hasValue("Message") ? reward.getString("Message") : resolve(reward.getString("Code"), catalog));
        }
        messages = toMessages(owner, lines, 'P');
    }

    DisplayMessage[] getMessages() {
        return messages;
    }

    private static DisplayMessage[] toMessages(LoyaltyTransaction owner, List<String> lines, char type) {
        // An empty array rather than a message with no lines, so there is nothing to display.
        if (lines.isEmpty()) {
            return new DisplayMessage[0];
        }
        return new DisplayMessage[] { new MessageResult(owner, lines.toArray(new String[lines.size()]), type) };
    }

    // The catalog's text of a message code, else the text itself.
    private static String resolve(String text, ResponseMessages catalog) {
        try {
            // Only text that parses fully as an int is looked up: "12" is, while " 12" or "12a" go
            // to the catch and stay as given; a code the catalog lacks (null) also stays as given.
            String found = catalog.findMessage(Integer.parseInt(text));
            return found != null ? found : text;
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
