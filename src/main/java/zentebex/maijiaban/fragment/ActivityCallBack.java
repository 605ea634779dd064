/*
 * Declares one callback that receives an int type code from its caller.
 */
package zentebex.maijiaban.fragment;

public interface ActivityCallBack{
	public void callbackFun(int type);
}
