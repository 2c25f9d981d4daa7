/*
 * Service lifecycle events; ServiceEventLog records each by its lowercased name.
 */
package vpn;

public enum ServiceEvent {
    SERVICE_CREATED
}
