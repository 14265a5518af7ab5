// Stand-in for the outside type that TextFormat.concatValue takes: a type only.
package ext.lib.core.model;

public interface Value {
}
