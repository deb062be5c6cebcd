/*
 * An empty class with no members; AddingChildPresenter only creates one and clears it on destroy.
 */
package com.renretia.smartbuddy.childadding.presenter;

public class ChildAddingHelper {
}
