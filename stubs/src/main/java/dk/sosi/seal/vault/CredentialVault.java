// Stand-in: Seal replacement (credential vault) for tests and the STS stand-in.
package dk.sosi.seal.vault;

public interface CredentialVault {
    CredentialPair getSystemCredentialPair();
}
