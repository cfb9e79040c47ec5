// Stand-in for the host UI's list view: only used as a type here.
package kd.bos.mvc.list;

public class ListView {
}
