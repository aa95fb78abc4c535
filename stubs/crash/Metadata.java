// Stand-in for the crash reporter's per-session metadata (custom keys and user data).
package crash;

public final class Metadata {
}
