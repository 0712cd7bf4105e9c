// Stand-in: Seal replacement (user part of a user ID card) for tests and the STS stand-in.
package dk.sosi.seal.model;

public class UserInfo {
    final String cpr;
    final String givenName;
    final String surName;
    final String email;
    final String occupation;
    final String role;
    final String authorizationCode;

    public UserInfo(String cpr, String givenName, String surName, String email, String occupation, String role,
            String authorizationCode) {
        this.cpr = cpr;
        this.givenName = givenName;
        this.surName = surName;
        this.email = email;
        this.occupation = occupation;
        this.role = role;
        this.authorizationCode = authorizationCode;
    }

    public String getCPR() {
        return cpr;
    }
}
