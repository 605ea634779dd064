package zentebex.maijiaban.bean;

/**
 * 资金记录
 */
public class Funds {
	public String add_time;// 时间
	public String balance;// 金额
	public String balpaytype;// 类型
	public String remarks;// 备注
}
