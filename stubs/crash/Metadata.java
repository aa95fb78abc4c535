package crash;

// Stand-in for the crash reporter's per-session metadata (custom keys and user data).
public final class Metadata {
}
