/*
 * Keeps a separate copy of one loyalty discount. The constructor copies the codes, string by
 * string, and the three flags from a source discount. The getters return those copies, so later
 * changes to the source's codes do not reach this object.
 */
package unnamed;

class CustomerCardCopy implements LoyaltyDiscount {
  private String[] codes;
  private boolean flagC;
  private boolean flagD;
  private boolean flagE;
  final ReceiptCustomerManager owner;
  
  public CustomerCardCopy(ReceiptCustomerManager owner, LoyaltyDiscount source) {
    this(owner, source.getCodes(), source.isFlagC(), source.isFlagD(), source.isFlagE());
  }
  
  public CustomerCardCopy(ReceiptCustomerManager owner, String[] aCodes, boolean isC, boolean isD, boolean isE) {
    this.owner = owner;
    this.codes = null;
    this.flagC = false;
    this.flagD = false;
    this.flagE = false;
    this.flagC = isC;
    this.flagD = isD;
    this.flagE = isE;
    // A null aCodes array or a null element throws NullPointerException here, through length or
    // the String copy constructor.
    this.codes = new String[aCodes.length];
    for (int i = 0; i < aCodes.length; i++) {
      this.codes[i] = new String(aCodes[i]);
    }
  }
  
  @Override
  public String[] getCodes() {
    return this.codes;
  }
  
  @Override
  public boolean isFlagC() {
    return this.flagC;
  }
  
  @Override
  public boolean isFlagD() {
    return this.flagD;
  }
  
  @Override
  public boolean isFlagE() {
    return this.flagE;
  }
}
