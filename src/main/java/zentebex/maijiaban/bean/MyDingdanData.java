package zentebex.maijiaban.bean;

/**
 * 我的订单
 */
public class MyDingdanData {
	public String Repair_id;// 报修id
	public String DingdanNum;// 订单号
	public String RepairAddress;// 地址
	public String RepairPhoto;// 图片
	public String RepairTime;// 报修时间
	public String product_name;// 产品名称
	public String RepairState;// 订单状态
}
