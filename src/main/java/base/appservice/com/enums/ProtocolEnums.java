/*
 * Lists five protocol identifiers as enum constants, with no fields or behavior.
 */
package base.appservice.com.enums;

public enum ProtocolEnums {
    OPENVPN,
    Stunnel,
    TROJAN,
    SSD,
    SAGER
}
