/*
 * Holds one numeric code and its text from a loyalty response, kept in a ResponseMessages list.
 */
package unnamed;

class MessageEntry {
    int code;
    String text;
    final ResponseMessages owner;

    public MessageEntry(ResponseMessages newOwner,int newCode,String newText){
        owner = newOwner;
        code = newCode;
        text = newText;
    }
}
