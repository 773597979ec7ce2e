/*
 * The two actions a run can aim for in the power menu.
 */
package unnamed;

public enum PowerAction {
    AIRPLANE_MODE,
    DO_NOT_DISTURB
}
