/*
 * Wraps display lines together with at most one presentation mode, centered, dialog or printable,
 * chosen by a type character.
 */
package unnamed;

class MessageResult implements DisplayMessage {
    private String[] lines;
    private boolean centered;
    private boolean printable;
    private boolean dialog;
    final LoyaltyTransaction owner;

    /**
     * @param type     - dodanie 'P' sprawia, że komunikaty są drukowane, 'c' lub 'C' - wiersz jest wyśrodkowany, 'd' lub 'D' - wiersz pokazywany jest w oknie dialogowym
     */
    public MessageResult(LoyaltyTransaction newOwner,String[] newLines,char type){
        owner = newOwner;
        // All three flags start false, so any type character other than c, d or p (in either case)
        // gives plain lines.
        centered = false;
        printable = false;
        dialog = false;
        // The array is stored as given, and getLines returns this same reference.
        lines = newLines;
        // Each case sets all three flags so that exactly one is true; for example, 'P' gives
        // printable true with centered and dialog false.
        switch(type){
        case 'c':
        case 'C':
            centered = true;
            printable = false;
            dialog = false;
            break;
        case 'd':
        case 'D':
            centered = false;
            printable = false;
            dialog = true;
            break;
        case 'p':
        case 'P':
            centered = false;
            printable = true;
            dialog = false;
            break;
        }
    }

    @Override
    public String[] getLines(){
        return lines;
    }

    @Override
    public boolean isCentered(){
        return centered;
    }

    @Override
    public boolean isDialog(){
        return dialog;
    }

    @Override
    public boolean isPrintable(){
        return printable;
    }
}
