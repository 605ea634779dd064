package zentebex.maijiaban;

/**
 * 滚轮适配器接口
 */
public interface WheelAdapter {
    /**
     * 获取项目
     *
     * @param index
     * @return 项目在指定的索引
     */
    public String getItem(int index);

    /**
     * 获取项目数量
     *
     * @return 项目的数量
     */
    public int getItemsCount();

    /**
     * 获取项目的maximun长度。如果返回-1,返回所有项目的最大长度将被计算。
     * 在某些情况下，它可以增加性能，重新计算长度
     * @return 项目最大长度或-1
     */
    public int getMaximumLength();
}
