// Stand-in: Seal replacement (vault without credentials) for tests.
package dk.sosi.seal.vault;

public class EmptyCredentialVault implements CredentialVault {
    @Override
    public CredentialPair getSystemCredentialPair() {
        return null;
    }
}
