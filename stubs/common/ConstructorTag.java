// Stand-in for the marker type that the shrinker gives to the billing library's hidden constructors.
package common;

public final class ConstructorTag {
}
