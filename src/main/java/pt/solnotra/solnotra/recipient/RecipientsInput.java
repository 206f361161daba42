/*
 * Common interface for both recipient input views, so a SendMessageFragment can wire up, unfocus
 * and clear either one in the same way.
 */
package pt.solnotra.solnotra.recipient;

import pt.solnotra.solnotra.SendMessageFragment;

public interface RecipientsInput {

    void setSendMessageFragment(SendMessageFragment sendMessageFragment);
    void clearInputFocus();
    void clearAllTokens();
    void setRecipientsAdapter(RecipientAdapter recipientsAdapter);
}
