/*
 * Holds the full-name separator from the org settings; the names in OrgParam.fullname are joined
 * with it.
 */
package kd.bos.org.model;

/**
 * The separators of the org settings (bos_org_config).
 */
public class OrgSeparation {
    /**
     * Separator of the names in a full name
     */
    private String fullNameSep;

    public String getFullNameSep() {
        return fullNameSep;
    }

    public void setFullNameSep(String fullNameSep) {
        this.fullNameSep = fullNameSep;
    }
}
