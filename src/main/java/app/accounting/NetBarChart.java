/*
 * Draws one bar per month for income minus expense, centred on each of twelve slots and running up
 * or down from the zero line. The differences are computed once in the constructor into slots 1 to
 * 12, and they are serialized in place of the two source arrays.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;

class NetBarChart extends Axis {
    
    private int[] months;
    private BigDecimal[] nets=new BigDecimal[13]; // De 1 a 12
    private Color color;

    /**
     * Used before readExternal, which fills months and nets; nets is already allocated by its
     * initializer.
     */
    public NetBarChart() {
        super(12); // Eje X: Enteros de 1 a 12...
        months=new int[13];
    }
    
    public NetBarChart(int x,int y,int w,int h,int[] months,Color color,BigDecimal[] incomes,BigDecimal[] expenses) {
        super(12,x,y,w,h);
        this.months=months;
        for(int i=1;i<=12;i++)
            nets[i]=incomes[i].subtract(expenses[i]);
        this.color=color;
        layout();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        for(int i=1;i<=12;i++)
            out.writeInt(months[i]);
        for(int i=1;i<=12;i++)
            out.writeUTF(nets[i].toString());
        out.writeInt(color.getRGB());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
        super.readExternal(in);
        for(int i=1;i<=12;i++)
            months[i]=in.readInt();
        for(int i=1;i<=12;i++)
            nets[i]=new BigDecimal(in.readUTF());
        color=new Color(in.readInt());
        layout();
    }

    @Override
    protected BigDecimal getMin() {
        // Starting from zero keeps zero on the axis, and the null slot 0 is skipped.
        BigDecimal result=DecimalConstants.zero;
        for(BigDecimal value:nets)
            if(value!=null&&result.compareTo(value)>0)
                result=value;
        return result;
    }

    @Override
    protected BigDecimal getMax() {
        BigDecimal result=DecimalConstants.zero;
        for(BigDecimal value:nets)
            if(value!=null&&result.compareTo(value)<0)
                result=value;
        return result;
    }

    @Override
    protected void drawContent(Graphics2D g) {
        int x,w=20*(slotPosition(1)-slotPosition(0))/55;
        int y0=toPixel(0.);
        int y1,y;
        g.setStroke(new BasicStroke(.5f));
        for(int i=0;i<12;i++) {
            x=slotPosition(i);
            y1=toPixel(nets[i+1]);
            y=Math.min(y0,y1);
            int h=Math.abs(y0-y1);
            g.setColor(color);
            // The bar is 2w wide, 40/55 of the slot spacing, and centred on x: with 55 pixels
            // between slots it spans x-20 to x+20, and a net of -40 draws below the zero line.
            g.fillRect(x-w,y,w*2,h);
            g.setColor(Color.black);
            g.drawRect(x-w,y,w*2,h);
        }
    }

    @Override
    protected void drawGrid(Graphics2D g,int i) {
        drawLabel(g,i,Integer.toString(months[i+1]+1));
    }

}
