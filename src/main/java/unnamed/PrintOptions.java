package unnamed;

/**
 * Fixed print settings passed to the printer. Callers use copies 4 for the source document and 0
 * otherwise.
 */
class PrintOptions implements PrintSettings {
	private boolean original = false;
	private boolean copy = false;
	private int copies = 0;
	final DeliveryDocument document;

	public PrintOptions(DeliveryDocument document, boolean copy, boolean original, int copies) {
		this.document = document;
		
		// These defaults are always overwritten by the arguments below.
		this.original = false;        
		this.copy = false;           
		
		this.copies = 0;
		
        this.copy = copy;            
        this.original = original;    
         this.copies = copies;
	}

	/**
	 * isOriginal
	 * 
	 * @return boolean	if it is an original
	 */ 
	@Override
	public boolean isOriginal() {
		return this.original;
	}

	/**
	 * isCopy
	 * 
	 * @return boolean	if a copy
	 */ 
	@Override
	public boolean isCopy() {
		return this.copy;
	}

	/**
	 * getCopies
	 * 
	 * @return int 
	 */ 
	@Override
	public int getCopies() {
		return this.copies;
	}
}
