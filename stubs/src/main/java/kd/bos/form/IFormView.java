// Stand-in for the host UI's form view: only used as a type here.
package kd.bos.form;

public interface IFormView {
}
