package unnamed;

public final class BoundedValue
{

    public void init(int base, int value, int cap)
    {
        this.base = (short)base;
        this.value = (short)value;
        this.cap = (short)cap;
    }

    public int addValue(int delta)
    {
        // Clamps the result to the range 0 to cap. A cap of 0 means no upper limit.
        value += delta;
        if (value <= 0)
            value = 0;
        if (cap != 0 && value >= cap)
            value = cap;
        return value;
    }

    public int adjustValue(int delta)
    {
    	
        // A negative delta only applies when value is at least its size, so value never drops
        // below 0; otherwise value is left unchanged.
        if (delta < 0)
        {
            
            if (value >= -delta) { 
            	  value += delta;
            }
        } else
        {
            value += delta;
        }
        if (cap != 0 && value >= cap)
            value = cap;
        return value;
    }

    public short base;
    public short value;
    // 上限，0 表示不限
    public short cap;
}
