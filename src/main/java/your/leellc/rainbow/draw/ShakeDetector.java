/*
 * Turns three-axis sensor readings into shake counts: each reading is divided by Earth gravity to
 * give a g-force, and readings above 2.7 g that pass the timing checks call the listener with a
 * running count. Events are ignored until a listener is set.
 */
package your.leellc.rainbow.draw;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
	public interface ShakeListener {
		public void onShake(int strength);
	}
	
	private ShakeListener listener;
	private int shakeCount;
	private long lastShakeTime;
	
	public void setListener(ShakeListener listener)
	{
		this.listener = listener;
	}
	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent oEvent) 
	{
		if(this.listener != null)
		{
			float x = oEvent.values[0];
			float y = oEvent.values[1];
			float z = oEvent.values[2];
			
			float gX = x / SensorManager.GRAVITY_EARTH;
			float gY = y / SensorManager.GRAVITY_EARTH;
			float gZ = z / SensorManager.GRAVITY_EARTH;
			
			float gForce = (float)Math.sqrt(gX * gX + gY * gY + gZ * gZ);
			
			if(gForce > 2.7f)
			{
				long now = System.currentTimeMillis();
				// Readings within 500 ms of the last counted shake are dropped without moving
				// lastShakeTime.
				if(this.lastShakeTime + 500 > now)
				{
					return;
				}
				
				// A gap over 3000 ms restarts the count; shakes at 0, 600 and 1200 ms report 1, 2,
				// 3.
				if((this.lastShakeTime + 3000) < now)
				{
					this.shakeCount = 0;
				}
				
				this.lastShakeTime = now;
				this.shakeCount++;
				
				this.listener.onShake(this.shakeCount);
			}
		}

	}

}
