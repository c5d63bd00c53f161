/*
 * Turns JSON geometry into a tree of textured boxes drawn in place of the player model, with bone
 * rotations driven by keyframed JSON clips layered over the vanilla limb angles. The constructor
 * checks the scale and bone order and requires the standard bones. Each setup call picks a base
 * clip, layers the sword and attack clips, and fills poseChannels. Rendering walks the bones from
 * the roots, combining each bone's rest rotation, its channel and, for bound bones, the vanilla
 * part angles. Hand placement and armor fitting replay the same transforms through transformChain,
 * so they use the state left by the last setup call.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.SwordItem;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Open Mind model built from JSON geometry, with a keyframe animation evaluator. */
public final class OpenMindModel extends PlayerModel<HumanoidMindEntity> {
    public final ResourceLocation texture;
    private final JsonObject animations;
    /**
     * Clip rotations in degrees for the current frame, keyed by bone name; cleared on every setup
     * call, so a later clip overwrites an earlier clip's entry for the same bone.
     */
    private final Map<String,float[]> poseChannels = new HashMap<>();
    private static final float DEG=(float)(Math.PI/180.0);
    /**
     * The constructor only accepts a parent index lower than the bone's own, so every parent
     * precedes its children; renderBone relies on this by searching only later indices.
     */
    private final List<Bone> bones=new ArrayList<>();
    private final Map<String,Bone> named=new HashMap<>();
    private final float scale;
    private float age;
    private boolean seatedOnVehicle, leftHanded;

    public OpenMindModel(ModelPart proxy, JsonObject geometry, ResourceLocation texture, JsonObject animations) {
        super(proxy,true); this.texture=texture; this.animations=animations; this.scale=geometry.get("scale").getAsFloat();
        // Scale must be finite and in (0, 2]; it sizes the model in modelSpace and the armor parts
        // in fitArmor.
        if(!Float.isFinite(scale)||scale<=0||scale>2) throw new IllegalArgumentException("Invalid model scale");
        for(JsonElement e:geometry.getAsJsonArray("bones")) { JsonObject o=e.getAsJsonObject(); int parent=o.get("parent").getAsInt(); if(parent<-1||parent>=bones.size()) throw new IllegalArgumentException("Invalid bone parent"); Bone b=new Bone(o.get("name").getAsString(),parent,vector(o,"origin"),vector(o,"rotation")); bones.add(b); named.put(b.name,b);}
        // A cube's bone index is not range-checked here, so an out-of-range index makes get throw.
        for(JsonElement e:geometry.getAsJsonArray("cubes")) { JsonObject o=e.getAsJsonObject(); bones.get(o.get("bone").getAsInt()).cubes.add(new Cube(o)); }
        // Rendering, hand placement and armor fitting look these names up, so a model lacking any
        // of them is rejected.
        for(String standard:List.of("Head","UpperBody","LeftArm","RightArm","LeftLeg","RightLeg","LeftHandLocator","RightHandLocator")) if(!named.containsKey(standard)) throw new IllegalArgumentException("Missing standard bone "+standard);
    }

    @Override public void m_6973_(HumanoidMindEntity e,float limb,float limbAmount,float age,float yaw,float pitch){
        this.f_102817_=e.m_6047_(); seatedOnVehicle=e.m_20159_(); this.f_102609_=this.f_102609_||e.isSitting();
        var main=e.m_21205_().m_41619_()?ArmPose.EMPTY:ArmPose.ITEM; var off=e.m_21206_().m_41619_()?ArmPose.EMPTY:ArmPose.ITEM;
        // Base clip choice: ride needs both a vehicle and a ride clip, then sitting wins over
        // movement; limbAmount 0.6 picks run, 0.3 walk, 0.01 idle. Age is divided by 20 to get
        // seconds.
        boolean rightHand=e.m_5737_()==HumanoidArm.RIGHT; leftHanded=!rightHand; this.f_102815_=rightHand?off:main; this.f_102816_=rightHand?main:off; super.m_6973_(e,limb,limbAmount,age,yaw,pitch); MindCrankAnimation.apply(this,e,age); this.age=age; poseChannels.clear(); String state=seatedOnVehicle&&animations.has("ride")?"ride":this.f_102609_?"sit":limbAmount>.5f?"run":limbAmount>.02f?"walk":"idle"; if(e.m_5803_()) state="idle"; applyClip(state,age/20f);
        if(!e.m_5803_()&&e.m_21205_().m_41720_() instanceof SwordItem) applyClip("hold_sword",age/20f);
        // Attack progress is mapped onto the first 0.65 seconds of the attack clip.
        if(this.f_102608_>0) applyClip("attack",this.f_102608_*.65f);
        // Removing the main-side arm and forearm channels lets those bones fall back to the
        // vanilla part angles, which the crank animation set above.
        if(e.isCrankWorking()) { poseChannels.remove(e.m_5737_()==HumanoidArm.RIGHT?"RightArm":"LeftArm"); poseChannels.remove(e.m_5737_()==HumanoidArm.RIGHT?"RightForeArm":"LeftForeArm"); }
    }

    private void applyClip(String name,float time){
        // Looping clips wrap and others clamp: with length 2 and time 5, a loop samples 1 and a
        // non-loop samples 2. The 0.01 floor keeps a zero length from wrapping by zero.
        if(!animations.has(name)) return; JsonObject clip=animations.getAsJsonObject(name); float len=clip.has("animation_length")?clip.get("animation_length").getAsFloat():1; float sample=clip.has("loop")&&clip.get("loop").isJsonPrimitive()&&clip.get("loop").getAsString().equals("true")?time%Math.max(len,.01f):Math.min(time,len); if(!clip.has("bones")) return;
        // For left-handed entities the sword and attack clips are mirrored: Right and Left
        // prefixes swap, so RightForeArm becomes LeftForeArm, and Y and Z rotations flip sign.
        for(Map.Entry<String,JsonElement> entry:clip.getAsJsonObject("bones").entrySet()){ JsonObject animatedBone=entry.getValue().getAsJsonObject(); if(animatedBone.has("rotation")){ String bone=entry.getKey(); float[] rotation=sample(animatedBone.get("rotation"),sample); if(leftHanded&&(name.equals("hold_sword")||name.equals("attack"))){ if(bone.startsWith("Right")) bone="Left"+bone.substring(5); else if(bone.startsWith("Left")) bone="Right"+bone.substring(4); rotation[1]=-rotation[1]; rotation[2]=-rotation[2]; } poseChannels.put(bone,rotation);} }
    }
    /**
     * Keys are parsed as seconds and sorted; the value is interpolated linearly between the
     * surrounding keys. With keys 0 → [0,0,0] and 1 → [10,20,30], time 0.25 gives [2.5,5,7.5];
     * times outside the keys hold the nearest key's value, and an empty object gives zeros.
     */
    private static float[] sample(JsonElement e,float time){ if(e.isJsonArray()) return numbers(e.getAsJsonArray()); TreeMap<Float,JsonElement> f=new TreeMap<>(); for(Map.Entry<String,JsonElement> k:e.getAsJsonObject().entrySet()) f.put(Float.parseFloat(k.getKey()),k.getValue()); if(f.isEmpty()) return new float[3]; var lo=f.floorEntry(time); var hi=f.ceilingEntry(time); if(lo==null) lo=f.firstEntry(); if(hi==null) hi=f.lastEntry(); float[] a=numbers(lo.getValue().getAsJsonArray()),b=numbers(hi.getValue().getAsJsonArray()); float p=hi.getKey().equals(lo.getKey())?0:(time-lo.getKey())/(hi.getKey()-lo.getKey()); return new float[]{a[0]+p*(b[0]-a[0]),a[1]+p*(b[1]-a[1]),a[2]+p*(b[2]-a[2])}; }
    private static float[] numbers(JsonArray a){return new float[]{a.get(0).getAsFloat(),a.get(1).getAsFloat(),a.get(2).getAsFloat()};}
    /**
     * Channels are packed into one ARGB int, so a=1, r=g=b=0.5 gives 0xFF7F7F7F.
     */
    @Override public void m_7695_(PoseStack ps,VertexConsumer vb,int light,int overlay,float r,float g,float b,float a){ int col=((int)(a*255)<<24)|(((int)(r*255))<<16)|(((int)(g*255))<<8)|(int)(b*255); ps.m_85836_(); modelSpace(ps); for(int i=0;i<bones.size();i++) if(bones.get(i).parent==-1) renderBone(i,ps,vb,light,overlay,col); ps.m_85849_(); }
    /**
     * Splits the ARGB int into 0–1 floats and draws through the float overload.
     */
    public void renderToBuffer(PoseStack ps,VertexConsumer vb,int light,int overlay,int argb){ m_7695_(ps,vb,light,overlay,(argb>>>16&255)/255f,(argb>>>8&255)/255f,(argb&255)/255f,(argb>>>24&255)/255f); }
    /**
     * Lifts the model by 1.5, plus 0.75 on a vehicle and 0.12 when f_102817_ is set, then flips X
     * and Y and turns pixel units into blocks: scale 1 gives 1/16 per unit.
     */
    private void modelSpace(PoseStack ps){ ps.m_252880_(0,1.5f+(seatedOnVehicle?.75f:0)+(this.f_102817_?.12f:0),0); float k=scale/16f; ps.m_85841_(-k,-k,k); }
    /**
     * Cubes are placed relative to this bone's origin; the push/pop pair confines this bone's
     * transform to its subtree.
     */
    private void renderBone(int index,PoseStack ps,VertexConsumer vb,int l,int o,int c){ Bone b=bones.get(index); ps.m_85836_(); transformBone(b,ps); for(Cube cube:b.cubes) cube.render(ps,vb,l,o,c,b.origin); for(int i=index+1;i<bones.size();i++) if(bones.get(i).parent==index) renderBone(i,ps,vb,l,o,c); ps.m_85849_(); }
    /**
     * Origins are absolute, so each bone moves by its offset from the parent's origin; a root
     * moves from zero.
     */
    private void transformBone(Bone b,PoseStack ps){ float[] p=b.parent<0?new float[3]:bones.get(b.parent).origin; ps.m_252880_(b.origin[0]-p[0],b.origin[1]-p[1],b.origin[2]-p[2]); float x=b.rotation[0]*DEG,y=b.rotation[1]*DEG,z=b.rotation[2]*DEG; ModelPart bound=switch(b.name){ case "Head"->this.f_102808_; case "UpperBody"->f_102810_; case "LeftArm"->f_102812_; case "RightArm"->f_102811_; case "LeftLeg"->f_102814_; case "RightLeg"->f_102813_; default->null; };
        // Channel X and Y are subtracted to match the flipped axes from modelSpace. Bound bones
        // without a channel, and the head always, take the vanilla part angles; non-body bones get
        // the vanilla X and Y minus the body's.
        float[] ch=poseChannels.get(b.name); if(ch!=null){x-=ch[0]*DEG;y-=ch[1]*DEG;z+=ch[2]*DEG;} if(bound!=null&&(ch==null||bound==this.f_102808_)) { x-=bound.f_104203_;y-=bound.f_104204_;z+=bound.f_104205_;if(bound!=f_102810_){x+=f_102810_.f_104203_;y+=f_102810_.f_104204_;}}
        ps.m_252781_(new Quaternionf().rotationZYX(z,y,x)); }
    /**
     * After reaching the hand locator, scaling by 16/scale undoes modelSpace's scale, then a
     * side-dependent offset places the held item.
     */
    @Override public void m_6002_(HumanoidArm arm,PoseStack ps){ modelSpace(ps); Bone hand=named.get(arm==HumanoidArm.LEFT?"LeftHandLocator":"RightHandLocator"); transformChain(hand,ps); float side=arm==HumanoidArm.LEFT?-1:1,k=16f/scale; ps.m_85841_(-k,-k,k); ps.m_252880_(side/16f,-.625f,.125f); }
    /**
     * Pushing from the target up to its root and then popping applies transforms root first, the
     * order renderBone uses, giving the target's render transform.
     */
    private void transformChain(Bone target,PoseStack ps){ ArrayDeque<Bone> chain=new ArrayDeque<>(); for(Bone at=target;at!=null;at=at.parent<0?null:bones.get(at.parent)) chain.push(at); while(!chain.isEmpty()) transformBone(chain.pop(),ps); }
    /**
     * The hat copies the head, and body armor is raised by the Head origin's height above
     * UpperBody.
     */
    @Override public void m_102872_(HumanoidModel<HumanoidMindEntity> armor){ super.m_102872_(armor); fitArmor(armor.f_102808_,"Head",0); armor.f_102809_.m_104315_(armor.f_102808_); fitArmor(armor.f_102810_,"UpperBody",named.get("Head").origin[1]-named.get("UpperBody").origin[1]); fitArmor(armor.f_102812_,"LeftArm",0); fitArmor(armor.f_102811_,"RightArm",0); fitArmor(armor.f_102814_,"LeftLeg",0); fitArmor(armor.f_102813_,"RightLeg",0); }
    /**
     * Reads the bone's world transform, after undoing the X/Y flip, as a translation times 16 in
     * pixels plus ZYX Euler angles, and scales the part by the model scale.
     */
    private void fitArmor(ModelPart part,String anchor,float offsetY){ PoseStack ps=new PoseStack(); modelSpace(ps); transformChain(named.get(anchor),ps); ps.m_252880_(0,offsetY,0); ps.m_85841_(-1,-1,1); Vector3f pos=ps.m_85850_().m_252922_().getTranslation(new Vector3f()).mul(16); Vector3f rot=ps.m_85850_().m_252922_().getUnnormalizedRotation(new Quaternionf()).getEulerAnglesZYX(new Vector3f()); part.m_104227_(pos.x,pos.y,pos.z); part.m_171327_(rot.x,rot.y,rot.z); part.f_233553_=scale; part.f_233554_=scale; part.f_233555_=scale; }

    /**
     * Throws unless the array has exactly three finite numbers.
     */
    private static float[] vector(JsonObject o,String name){ JsonArray a=o.getAsJsonArray(name); if(a.size()!=3) throw new IllegalArgumentException("Invalid vector"); float[] v=new float[3]; for(int i=0;i<3;i++){v[i]=a.get(i).getAsFloat(); if(!Float.isFinite(v[i])) throw new IllegalArgumentException("Non-finite vector");} return v; }
    private static final class Bone{ final String name; final int parent; final float[] origin,rotation; final List<Cube> cubes=new ArrayList<>(); Bone(String n,int p,float[] o,float[] r){name=n;parent=p;origin=o;rotation=r;} }
    /**
     * Inflate grows the box on every side: from 0 to 4 with inflate 0.5 becomes -0.5 to 4.5, while
     * a negative value shrinks it.
     */
    private static final class Cube{ final float[] origin; final Quaternionf rotation; final List<Face> faces=new ArrayList<>(); Cube(JsonObject o){origin=vector(o,"origin"); float[] r=vector(o,"rotation"); rotation=new Quaternionf().rotationZYX(r[2]*DEG,r[1]*DEG,r[0]*DEG); float[] f=vector(o,"from"),t=vector(o,"to"); float inflate=o.get("inflate").getAsFloat(); for(int i=0;i<3;i++){f[i]-=inflate;t[i]+=inflate;} for(JsonElement e:o.getAsJsonArray("faces")) faces.add(new Face(e.getAsJsonObject(),f,t)); }
      /**
       * Vertices are emitted relative to the cube origin after rotating there, so the cube turns
       * about its own pivot.
       */
      void render(PoseStack ps,VertexConsumer vb,int l,int o,int c,float[] parent){ ps.m_85836_(); ps.m_252880_(origin[0]-parent[0],origin[1]-parent[1],origin[2]-parent[2]); ps.m_252781_(rotation); PoseStack.Pose pose=ps.m_85850_(); for(Face f:faces)for(int v=0;v<4;v++){ float[] pv=f.v[v]; vb.m_252986_(pose.m_252922_(),pv[0]-origin[0],pv[1]-origin[1],pv[2]-origin[2]).m_193479_(c).m_7421_(f.uv[v][0],f.uv[v][1]).m_86008_(o).m_85969_(l).m_252939_(pose.m_252943_(),f.normal[0],f.normal[1],f.normal[2]).m_5752_(); } ps.m_85849_(); }}
    /**
     * The UV corners are rotated by whole quarter turns: 90 gives turns 1, so vertex 0 takes
     * (u1,v2); -90 gives turns 3, and 45 rounds down to 0.
     */
    private static final class Face{ final float[][] v,uv=new float[4][2]; final float[] normal; Face(JsonObject o,float[] f,float[] t){float x=f[0],y=f[1],z=f[2],X=t[0],Y=t[1],Z=t[2];String side=o.get("side").getAsString();v=switch(side){case"north"->new float[][]{{X,Y,z},{X,y,z},{x,y,z},{x,Y,z}};case"south"->new float[][]{{x,Y,Z},{x,y,Z},{X,y,Z},{X,Y,Z}};case"east"->new float[][]{{X,Y,Z},{X,y,Z},{X,y,z},{X,Y,z}};case"west"->new float[][]{{x,Y,z},{x,y,z},{x,y,Z},{x,Y,Z}};case"up"->new float[][]{{x,Y,z},{x,Y,Z},{X,Y,Z},{X,Y,z}};case"down"->new float[][]{{x,y,Z},{x,y,z},{X,y,z},{X,y,Z}};default->throw new IllegalArgumentException("Unknown face "+side);};normal=switch(side){case"north"->new float[]{0,0,-1};case"south"->new float[]{0,0,1};case"east"->new float[]{1,0,0};case"west"->new float[]{-1,0,0};case"up"->new float[]{0,1,0};default->new float[]{0,-1,0};}; JsonArray uvArray=o.getAsJsonArray("uv");float u1=uvArray.get(0).getAsFloat(),v1=uvArray.get(1).getAsFloat(),u2=uvArray.get(2).getAsFloat(),v2=uvArray.get(3).getAsFloat();float[][] base={{u1,v1},{u1,v2},{u2,v2},{u2,v1}}; int turns=Math.floorMod(o.get("rotation").getAsInt()/90,4); for(int i=0;i<4;i++) uv[i]=base[(i+turns)%4]; }}
}
