// Stand-in for the outside type that TextFormat.appendClassName takes: a type only.
package ext.lib.core.model;

public interface Loader {
}
