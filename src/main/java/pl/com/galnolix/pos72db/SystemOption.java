/*
 * Each constant is its own ProductCriteria because getOption returns the constant itself, so a
 * parameter key doubles as a criterion.
 */
package pl.com.galnolix.pos72db;

// System parameter of section _pcm; the name is the stored parameter key.
public enum SystemOption implements ProductCriteria {
    pcmSerialNumber, kompletyTowarow, PasswordCaseSensitive,
    SprzedazFaktDoParCzynnyPodatnikOsobaFiz, SprzedazFOdbMPPTylkoGdySpelniaWarunki;

    @Override
    public SystemOption getOption() {
        return this;
    }
}
