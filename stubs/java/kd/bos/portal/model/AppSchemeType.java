// Stand-in for the host portal's app scheme types.
package kd.bos.portal.model;

public enum AppSchemeType {
    USERSCHEME
}
