/*
 * Gives VpnServiceController a second name, usable wherever the controller is.
 */
package app.vpn

typealias ServiceClient = VpnServiceController
