// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.world.effect;

/** An effect on an entity; a duration of -1 ticks is infinite. */
public class MobEffectInstance {
    private final MobEffect effect;
    public int f_19503_;
    public int f_19504_;
    public boolean f_19506_;
    private final boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean showIcon) {
        this.effect = effect;
        this.f_19503_ = duration;
        this.f_19504_ = amplifier;
        this.f_19506_ = ambient;
        this.showIcon = showIcon;
    }

    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return f_19503_; }
    public int m_19564_() { return f_19504_; }
    public boolean m_19571_() { return f_19506_; }
    public boolean m_19575_() { return showIcon; }
    public boolean m_267577_() { return f_19503_ == -1; }
    public String m_19576_() { return effect.m_19481_(); }

    /** One game tick: the duration counts down; false once it has run out. */
    public boolean tick() {
        if (m_267577_()) return true;
        if (f_19503_ > 0) f_19503_--;
        return f_19503_ > 0;
    }

    @Override
    public String toString() { return m_19576_() + " x " + (f_19504_ + 1) + ", Duration: " + f_19503_; }
}
