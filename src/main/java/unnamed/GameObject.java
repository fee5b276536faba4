package unnamed;

import javax.microedition.lcdui.Graphics;

// 游戏对象接口
public interface GameObject {
    // 从精灵数据加载对象
    // 参数 index 精灵索引
    public void loadSprite(int index);

    // 更新对象状态
    public void update();

    // 渲染对象到图形上下文
    public void render(Graphics g);

    // 检查对象是否处于活动状态
    public boolean isActive();

    // 获取对象边界矩形
    public int[] getBounds();

    // 获取对象hitbox矩形
    public int[] getHitBox();

    // 获取对象范围值
    public int getRange();

    // 设置对象是否翻转渲染
    // 参数 flipped 是否翻转
    public void setFlipped(boolean flipped);

    // 设置对象活动状态
    // 参数 active 活动状态
    public void setActive(boolean active);

    // 设置对象是否锁定
    // 参数 locked 是否锁定
    public void setLocked(boolean locked);

    // 检查对象是否被锁定
    public boolean isLocked();

    // 获取对象优先级
    public int getPriority();

    // 获取对象渲染层
    public int getLayer();

    // 设置Y坐标
    // 参数 height Y坐标值
    public void setY(int height);

    // 获取X坐标
    public int getX();

    // 获取Y坐标
    public int getY();

    // 获取对象宽度
    public int getWidth();

    // 获取对象高度
    public int getHeight();

    // 获取对象子类型
    public int getSubtype();

    // 获取对象深度
    public int getDepth();

    // 获取对象类型
    public int getType();

    // 获取对象状态
    public int getStance();

    // 设置对象模式
    // 参数 newMode 新模式
    public void setMode(int newMode);

    // 设置对象命中状态
    // 参数 value 命中状态
    public void setHit(boolean value);

    // 设置对象移动步长
    // 参数 step 步长值
    public void setStep(int step);

    // 设置对象阶段
    // 参数 seqType 阶段/方向类型
    public void setPhase(int seqType);

    // 设置对象可见性
    // 参数 visible 可见性
    public void setVisible(boolean visible);

    // 获取对象种类
    public int getKind();
}
