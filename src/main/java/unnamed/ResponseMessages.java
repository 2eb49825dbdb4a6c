/*
 * Holds the code and text pairs taken from the Messages list of a loyalty response, for lookup by
 * code.
 */
package unnamed;

import java.util.ArrayList;

class ResponseMessages {
	ArrayList<MessageEntry> messages;
	final LoyaltyTransaction owner;

	public ResponseMessages(LoyaltyTransaction newOwner){
		owner = newOwner;
		messages = new ArrayList<MessageEntry>();
	}

	ResponseMessages(LoyaltyTransaction newOwner,DataRecord r){
	  owner = newOwner;
		messages = new ArrayList<MessageEntry>();
	  // Each entry's Code must be numeric text. A RecordException stops parsing but keeps the
	  // entries read so far, while a non-numeric code throws NumberFormatException, which is not
	  // caught here.
	  try{
		RecordList rl = r.getList("Messages");
		for(int i=0;i<rl.size();i++){
			DataRecord r1 = (DataRecord)rl.get(i);
			String code = r1.getString("Code");
			String message = r1.getString("Message");
			addMessage(new Integer(code).intValue(),message);
		}
	  }catch(RecordException e)
		{}
  }

  void addMessage(int code,String message){
	messages.add(new MessageEntry(this,code,message));
  }

  /**
   * Returns the text of the first entry with this code, or null if none matches, so entries with a
   * repeated code are never returned.
   */
  String findMessage(int code){
	 for(int i=0;i<messages.size();i++){
		 if (messages.get(i).code == code)
		   return messages.get(i).text;
	 }
	 return null;
  }
}
