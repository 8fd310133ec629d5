/*
 * Holds one reading of a MegaRAID battery backup unit: a battery type, electrical readings,
 * firmware status flags, design data and, for most types, capacity data. Both data-carrying
 * constructors pass every value to init, which turns the raw type byte into a MegaRaidBBUType and
 * then builds the three inner objects from the remaining arguments. The inner classes are
 * non-static, so each needs an enclosing MegaRaidBBUStatus; init supplies this implicitly. The
 * type decides whether capacity data is kept: TMMC gets no BBUCapacity. The no-argument
 * constructor leaves the type ILLEGAL and all three inner objects null, so callers must handle
 * null from those getters.
 */
package com.ibm.bedrock.appliance;

public class MegaRaidBBUStatus {

	/**
	 * Pairs each battery kind with an integer code. ILLEGAL (99) is not a real type; it is the
	 * result for any code intToBBuType cannot match.
	 */
	public enum MegaRaidBBUType{
		NO_BATTERY_PRESENT(0),
		IBBU(1),
		BBU(2),
		ZCR_LEGACY_BBU(3),
		ITBBU3(4),
		IBBU08(5),
		TMMC(6),
		ILLEGAL(99);
		
		private final int value;
		
		public int getValue(){
			return value;
		}
		
		MegaRaidBBUType(int value){
			this.value = value;
		}

		/**
		 * Compares the byte, widened to int, against each constant's code in turn and returns the
		 * first match. For example, byte 6 gives TMMC, while 7, -1 or even 99 give ILLEGAL,
		 * because ILLEGAL's own code is never tested. A new constant only becomes reachable from a
		 * raw byte once a branch for it is added here.
		 */
		static MegaRaidBBUType intToBBuType(byte value){
			// Starting from ILLEGAL means that any code not matched below falls through to it
			// without a separate else branch.
			MegaRaidBBUType ret = ILLEGAL;
			if(value == NO_BATTERY_PRESENT.getValue()){
				ret = NO_BATTERY_PRESENT;
			}else if(value == IBBU.getValue()){
				ret = IBBU;
			}else if(value == BBU.getValue()){
				ret = BBU;
			}else if(value == ZCR_LEGACY_BBU.getValue()){
				ret = ZCR_LEGACY_BBU;
			}else if(value == ITBBU3.getValue()){
				ret = ITBBU3;
			}else if(value == IBBU08.getValue()){
				ret = IBBU08;
			}else if(value == TMMC.getValue()){
				ret = TMMC;
			}
			return ret;
		}
	};	
	
	/**
	 * Eighteen firmware status flags, fixed at construction and exposed only through getters. The
	 * constructor is protected and the class is an inner class, so instances here come from init
	 * on an enclosing status object.
	 */
	public class BBUFwStatus{
		private boolean PackMissing;
		private boolean ChargeActive;
		private boolean VoltageLow;
		private boolean TemperatureHigh;
		private boolean DischargeActive;
		private boolean LearnCycleRequested;
		private boolean LearnCycleActive;
		private boolean LearnCycleFailed;
		private boolean LearnCycleTimeout;
		private boolean I2cErrorsDetected;
		private boolean ReplacePack;
		private boolean RemainingCapacityLow;
		private boolean PeriodicLearnRequired;
		private boolean TransparentLearn;
		private boolean NoSpaceCacheOffload;
		private boolean PredictiveFailure;
		private boolean PremiumFeatureReqd;
		private boolean MicrocodeUpdateReqd;
		
		/**
		 * All eighteen arguments are positional booleans, so two swapped arguments still compile
		 * and silently assign flags to the wrong fields. The order must match the call in init.
		 * The parameter IzcErrorsDetected is the value stored in the field I2cErrorsDetected.
		 */
		protected BBUFwStatus(boolean PackMissing,
							  boolean ChargeActive,
							  boolean VoltageLow,
							  boolean TemperatureHigh,
							  boolean DischargeActive,
							  boolean LearnCycleRequested,
							  boolean LearnCycleActive,
							  boolean LearnCycleFailed,
							  boolean LearnCycleTimeout,
							  boolean IzcErrorsDetected,
							  boolean ReplacePack,
							  boolean RemainingCapacityLow,
							  boolean PeriodicLearnRequired,
							  boolean TransparentLearn,
							  boolean NoSpaceCacheOffload,
							  boolean PredictiveFailure,
							  boolean PremiumFeatureReqd,
							  boolean MicrocodeUpdateReqd){
			this.PackMissing = PackMissing;
			this.ChargeActive = ChargeActive;
			this.VoltageLow = VoltageLow;
			this.TemperatureHigh = TemperatureHigh;
			this.DischargeActive = DischargeActive;
			this.LearnCycleRequested = LearnCycleRequested;
			this.LearnCycleActive = LearnCycleActive;
			this.LearnCycleFailed = LearnCycleFailed;
			this.LearnCycleTimeout = LearnCycleTimeout;
			this.I2cErrorsDetected = IzcErrorsDetected;
			this.ReplacePack = ReplacePack;
			this.RemainingCapacityLow = RemainingCapacityLow;
			this.PeriodicLearnRequired = PeriodicLearnRequired;
			this.TransparentLearn = TransparentLearn;
			this.NoSpaceCacheOffload = NoSpaceCacheOffload;
			this.PredictiveFailure = PredictiveFailure;
			this.PremiumFeatureReqd = PremiumFeatureReqd;
			this.MicrocodeUpdateReqd = MicrocodeUpdateReqd;
		}
		public boolean isPackMissing() {
			return PackMissing;
		}
		public boolean isChargeActive() {
			return ChargeActive;
		}
		public boolean isVoltageLow() {
			return VoltageLow;
		}
		public boolean isTemperatureHigh() {
			return TemperatureHigh;
		}
		public boolean isDischargeActive() {
			return DischargeActive;
		}
		public boolean isLearnCycleRequested() {
			return LearnCycleRequested;
		}
		public boolean isLearnCycleActive() {
			return LearnCycleActive;
		}
		public boolean isLearnCycleFailed() {
			return LearnCycleFailed;
		}
		public boolean isLearnCycleTimeout() {
			return LearnCycleTimeout;
		}
		public boolean isI2cErrorsDetected() {
			return I2cErrorsDetected;
		}
		public boolean isReplacePack() {
			return ReplacePack;
		}
		public boolean isRemainingCapacityLow() {
			return RemainingCapacityLow;
		}
		public boolean isPeriodicLearnRequired() {
			return PeriodicLearnRequired;
		}
		public boolean isTransparentLearn() {
			return TransparentLearn;
		}
		public boolean isNoSpaceCacheOffload() {
			return NoSpaceCacheOffload;
		}
		public boolean isPredictiveFailure() {
			return PredictiveFailure;
		}
		public boolean isPremiumFeatureReqd() {
			return PremiumFeatureReqd;
		}
		public boolean isMicrocodeUpdateReqd() {
			return MicrocodeUpdateReqd;
		} 
		
	}
	
	/**
	 * Design and manufacturing data for the pack. The strings are stored as given, with no null or
	 * format checks, so getters can return null if the caller passed null.
	 */
	public class BBUDesign{
		private int Serial;
		private String DeviceName;
		private String MfgName;
		private String MfgDate;
		private int DesignCapacity;
		private int DesignVoltage;
		private int TransparentLearns;
		private int SpecificationInfo;
		private int PackStatConfiguration;
		protected BBUDesign(int serial, String DeviceName, String MfgName, String MfgDate, int DesignCapacity, int DesignVoltage, int TransparentLearns, int SpecificationInfo, int PackStatConfiguration){
			this.Serial = serial;
			this.DeviceName = DeviceName;
			this.MfgName = MfgName;
			this.MfgDate = MfgDate;
			this.DesignCapacity = DesignCapacity;
			this.DesignVoltage = DesignVoltage;
			this.TransparentLearns = TransparentLearns;
			this.SpecificationInfo = SpecificationInfo;
			this.PackStatConfiguration = PackStatConfiguration;
		}
		
		
		public int getSerial() {
			return Serial;
		}
		public String getDeviceName() {
			return DeviceName;
		}
		public String getMfgName() {
			return MfgName;
		}
		public String getMfgDate() {
			return MfgDate;
		}
		public int getDesignCapacity() {
			return DesignCapacity;
		}
		public int getDesignVoltage() {
			return DesignVoltage;
		}
		public int getTransparentLearns() {
			return TransparentLearns;
		}
		public int getSpecificationInfo() {
			return SpecificationInfo;
		}
		public int getPackStatConfiguration() {
			return PackStatConfiguration;
		}
		
	}

	/**
	 * Eleven capacity and alarm values. init creates this object only for battery types other than
	 * TMMC; otherwise the outer getter returns null.
	 */
	public class BBUCapacity{
		private int RelativeStateOfCharge;
		private int AbsoluteStateOfCharge;
		private int RemainingCapacity;
		private int FullChargeCapacity;
		private int RunTimeToEmpty;
		private int AvgTimeToEmpty;
		private int AvgTimeToFull;
		private int CycleCount;
		private int MaxError;
		private int RemainingCapacityAlarm;
		private int RemainingTimeAlarm;
		
		/**
		 * Parameters are stored in the same order as the fields; because all eleven are ints, a
		 * misordered call in init would still compile.
		 */
		protected BBUCapacity(int relativeStateOfCharge, int absoluteStateOfCharge, int remainingCapacity, int fullChargeCapacity, int runTimeToEmpty, int avgTimeToEmpty, int avgTimeToFull, int cycleCount, int maxError, int remainingCapacityAlarm, int remainingTimeAlarm){
			this.RelativeStateOfCharge = relativeStateOfCharge;
			this.AbsoluteStateOfCharge = absoluteStateOfCharge;
			this.RemainingCapacity = remainingCapacity;
			this.FullChargeCapacity = fullChargeCapacity;
			this.RunTimeToEmpty = runTimeToEmpty;
			this.AvgTimeToEmpty = avgTimeToEmpty;
			this.AvgTimeToFull = avgTimeToFull;
			this.CycleCount = cycleCount;
			this.MaxError = maxError;
			this.RemainingCapacityAlarm = remainingCapacityAlarm;
			this.RemainingTimeAlarm = remainingTimeAlarm;
		}
		public int getRelativeStateOfCharge() {
			return RelativeStateOfCharge;
		}
		public int getAbsoluteStateOfCharge() {
			return AbsoluteStateOfCharge;
		}
		public int getRemainingCapacity() {
			return RemainingCapacity;
		}
		public int getFullChargeCapacity() {
			return FullChargeCapacity;
		}
		public int getRunTimeToEmpty() {
			return RunTimeToEmpty;
		}
		public int getAvgTimeToEmpty() {
			return AvgTimeToEmpty;
		}
		public int getAvgTimeToFull() {
			return AvgTimeToFull;
		}
		public int getCycleCount() {
			return CycleCount;
		}
		public int getMaxError() {
			return MaxError;
		}
		public int getRemainingCapacityAlarm() {
			return RemainingCapacityAlarm;
		}
		public int getRemainingTimeAlarm() {
			return RemainingTimeAlarm;
		}
	}
	
	//members
	private int ControllerID;
	/**
	 * Derived from the raw type byte through intToBBuType, so any unknown code shows up here as
	 * ILLEGAL rather than as an error.
	 */
	private MegaRaidBBUType BatteryType;
	private int Voltage;
	private int Current;
	private int Temperature;
	private int PackEnergy;
	private int Capacitance;
	private int RemainingReserveSpace;
	private BBUFwStatus BBUFwStatus;
	private BBUDesign BBUDesign;
	/**
	 * Null when the type is TMMC or when the no-argument constructor was used. Check it before
	 * use.
	 */
	private BBUCapacity BBUCapacity;
	
	/**
	 * Produces an empty placeholder: numeric readings 0, type ILLEGAL and no inner objects.
	 * Nothing in this class fills the object in later, because no setters exist.
	 */
	MegaRaidBBUStatus(){
		this.ControllerID = 0;
		this.BatteryType = MegaRaidBBUType.ILLEGAL;
		this.Voltage = 0;
		this.Current = 0;
		this.Temperature = 0;
		this.PackEnergy = 0;
		this.Capacitance = 0;
		this.RemainingReserveSpace = 0;
		this.BBUFwStatus = null;
		this.BBUDesign = null;
		this.BBUCapacity = null;		
	}
		
	/**
	 * Builds a status with no capacity readings by passing 0 for all eleven capacity values. For a
	 * non-TMMC type this still creates a BBUCapacity, filled with zeros rather than left null. A
	 * caller cannot tell it apart from a real all-zero reading through getBBUCapacity.
	 */
	MegaRaidBBUStatus(byte BatteryType,
					  int Voltage,
					  int Current,
					  int Temperature,
					  int PackEnergy,
					  int Capacitance,
					  int RemainingReserveSpace,
					  boolean PackMissing,
					  boolean ChargeActive,
					  boolean VoltageLow,
					  boolean TemperatureHigh,
					  boolean DischargeActive,
					  boolean LearnCycleRequested,
					  boolean LearnCycleActive,
					  boolean LearnCycleFailed,
					  boolean LearnCycleTimeout,
					  boolean IzcErrorsDetected,
					  boolean ReplacePack,
					  boolean RemainingCapacityLow,
					  boolean PeriodicLearnRequired,
					  boolean TransparentLearn,
					  boolean NoSpaceCacheOffload,
					  boolean PredictiveFailure,
					  boolean PremiumFeatureReqd,
					  boolean MicrocodeUpdateReqd,
					  int Serial,
					  String DeviceName,
					  String MfgName,
					  String MfgDate,
					  int DesignCapacity,
					  int DesignVoltage,
					  int TransparentLearns,
					  int SpecificationInfo,
					  int PackStatConfiguration)
	{
		init(BatteryType,
			 Voltage,
			 Current,
			 Temperature,
			 PackEnergy,
			 Capacitance,
			 RemainingReserveSpace,
			 PackMissing,
			 ChargeActive,
			 VoltageLow,
			 TemperatureHigh,
			 DischargeActive,
			 LearnCycleRequested,
			 LearnCycleActive,
			 LearnCycleFailed,
			 LearnCycleTimeout, 
			 IzcErrorsDetected,
			 ReplacePack,
			 RemainingCapacityLow,
			 PeriodicLearnRequired,
			 TransparentLearn,
			 NoSpaceCacheOffload,
			 PredictiveFailure,
			 PremiumFeatureReqd,
			 MicrocodeUpdateReqd,
			 Serial,
			 DeviceName,
			 MfgName,
			 MfgDate,
			 DesignCapacity,
			 DesignVoltage,
			 TransparentLearns,
			 SpecificationInfo,
			 PackStatConfiguration,
			 0, //RelativeStateOfCharge
			 0, //AbsoluteStateOfCharge
			 0, //RemainingCapacity
			 0, //FullChargeCapacity
			 0, //RunTimeToEmpty
			 0, //AvgTimeToEmpty
			 0, //AvgTimeToFull
			 0, //CycleCount
			 0, // MaxError
			 0, //RemainingCapacityAlarm
			 0  //RemainingTimeAlarm
		);
		
	}

	/**
	 * Takes every value, including the eleven capacity readings. These are kept only when the type
	 * byte does not resolve to TMMC.
	 */
	MegaRaidBBUStatus(byte BatteryType,
					  int Voltage,
					  int Current,
					  int Temperature,
					  int PackEnergy,
					  int Capacitance,
					  int RemainingReserveSpace,
					  boolean PackMissing,
					  boolean ChargeActive,
					  boolean VoltageLow,
					  boolean TemperatureHigh,
					  boolean DischargeActive,
					  boolean LearnCycleRequested,
					  boolean LearnCycleActive,
					  boolean LearnCycleFailed,
					  boolean LearnCycleTimeout,
					  boolean IzcErrorsDetected,
					  boolean ReplacePack,
					  boolean RemainingCapacityLow,
					  boolean PeriodicLearnRequired,
					  boolean TransparentLearn,
					  boolean NoSpaceCacheOffload,
					  boolean PredictiveFailure,
					  boolean PremiumFeatureReqd,
					  boolean MicrocodeUpdateReqd,
					  int Serial,
					  String DeviceName,
					  String MfgName,
					  String MfgDate,
					  int DesignCapacity,
					  int DesignVoltage,
					  int TransparentLearns,
					  int SpecificationInfo,
					  int PackStatConfiguration,
					  int RelativeStateOfCharge,
					  int AbsoluteStateOfCharge,
					  int RemainingCapacity,
					  int FullChargeCapacity,
					  int RunTimeToEmpty,
					  int AvgTimeToEmpty,
					  int AvgTimeToFull,
					  int CycleCount,
					  int MaxError,
					  int RemainingCapacityAlarm,
					  int RemainingTimeAlarm){
		init(BatteryType,
			 Voltage,
			 Current,
			 Temperature,
			 PackEnergy,
			 Capacitance,
			 RemainingReserveSpace,
			 PackMissing,
			 ChargeActive,
			 VoltageLow,
			 TemperatureHigh,
			 DischargeActive,
			 LearnCycleRequested,
			 LearnCycleActive,
			 LearnCycleFailed,
			 LearnCycleTimeout, 
			 IzcErrorsDetected,
			 ReplacePack,
			 RemainingCapacityLow,
			 PeriodicLearnRequired,
			 TransparentLearn,
			 NoSpaceCacheOffload,
			 PredictiveFailure,
			 PremiumFeatureReqd,
			 MicrocodeUpdateReqd,
			 Serial,
			 DeviceName,
			 MfgName,
			 MfgDate,
			 DesignCapacity,
			 DesignVoltage,
			 TransparentLearns,
			 SpecificationInfo,
			 PackStatConfiguration,
			 RelativeStateOfCharge,
			 AbsoluteStateOfCharge,
			 RemainingCapacity,
			 FullChargeCapacity,
			 RunTimeToEmpty,
			 AvgTimeToEmpty,
			 AvgTimeToFull,
			 CycleCount,
			 MaxError,
			 RemainingCapacityAlarm,
			 RemainingTimeAlarm 
		);
	}
	
	/**
	 * Shared body of both data-carrying constructors. The type must be resolved before the
	 * capacity decision at the end, because that check reads this.BatteryType and not the raw
	 * byte. If the order changed, the field would still be null during the comparison, and a TMMC
	 * battery would wrongly get a capacity object.
	 */
	private void init(byte BatteryType,
					 int Voltage,
					 int Current,
					 int Temperature,
					 int PackEnergy,
					 int Capacitance,
					 int RemainingReserveSpace,
					 boolean PackMissing,
					 boolean ChargeActive,
					 boolean VoltageLow,
					 boolean TemperatureHigh,
					 boolean DischargeActive,
					 boolean LearnCycleRequested,
					 boolean LearnCycleActive,
					 boolean LearnCycleFailed,
					 boolean LearnCycleTimeout,
					 boolean IzcErrorsDetected,
					 boolean ReplacePack,
					 boolean RemainingCapacityLow,
					 boolean PeriodicLearnRequired,
					 boolean TransparentLearn,
					 boolean NoSpaceCacheOffload,
					 boolean PredictiveFailure,
					 boolean PremiumFeatureReqd,
					 boolean MicrocodeUpdateReqd,
					 int Serial,
					 String DeviceName,
					 String MfgName,
					 String MfgDate,
					 int DesignCapacity,
					 int DesignVoltage,
					 int TransparentLearns,
					 int SpecificationInfo,
					 int PackStatConfiguration,
					 int RelativeStateOfCharge,
					 int AbsoluteStateOfCharge,
					 int RemainingCapacity,
					 int FullChargeCapacity,
					 int RunTimeToEmpty,
					 int AvgTimeToEmpty,
					 int AvgTimeToFull,
					 int CycleCount,
					 int MaxError,
					 int RemainingCapacityAlarm,
					 int RemainingTimeAlarm)
    {
		// No constructor parameter carries a controller ID, so every instance built here reports
		// 0.
		this.ControllerID = 0;
		// Maps the raw byte to an enum; an unmatched code yields ILLEGAL, not an exception.
		this.BatteryType = MegaRaidBBUType.intToBBuType(BatteryType);
		this.Voltage = Voltage;
		this.Current = Current;
		this.Temperature = Temperature;
		this.PackEnergy = PackEnergy;
		this.Capacitance = Capacitance;
		this.RemainingReserveSpace = RemainingReserveSpace;
		// Creates the inner object bound to this instance. Its arguments follow the exact
		// positional order of the BBUFwStatus constructor.
		this.BBUFwStatus = new BBUFwStatus(PackMissing,
					 					   ChargeActive,
					 					   VoltageLow,
					 					   TemperatureHigh,
					 					   DischargeActive,
					 					   LearnCycleRequested,
					 					   LearnCycleActive,
					 					   LearnCycleFailed,
					 					   LearnCycleTimeout, 
					 					   IzcErrorsDetected,
					 					   ReplacePack,
					 					   RemainingCapacityLow,
					 					   PeriodicLearnRequired,
					 					   TransparentLearn,
					 					   NoSpaceCacheOffload,
					 					   PredictiveFailure,
					 					   PremiumFeatureReqd,
					 					   MicrocodeUpdateReqd);
		this.BBUDesign = new BBUDesign(Serial,
									   DeviceName,
									   MfgName,
									   MfgDate,
									   DesignCapacity,
									   DesignVoltage,
									   TransparentLearns,
									   SpecificationInfo,
									   PackStatConfiguration);	
		// Tests the resolved enum. A raw byte of 6 becomes TMMC and skips capacity, and its eleven
		// capacity arguments are discarded. Every other value, including ILLEGAL, keeps them.
		if(this.BatteryType != MegaRaidBBUType.TMMC){
			this.BBUCapacity = new BBUCapacity(RelativeStateOfCharge,
											   AbsoluteStateOfCharge,
											   RemainingCapacity,
											   FullChargeCapacity,
											   RunTimeToEmpty,
											   AvgTimeToEmpty,
											   AvgTimeToFull,
											   CycleCount,
											   MaxError,
											   RemainingCapacityAlarm,
											   RemainingTimeAlarm);
		}else{
			// Set explicitly so that getBBUCapacity reports TMMC batteries as having no capacity
			// data.
			this.BBUCapacity = null;
		}
	}

	/**
	 * Returns 0 for any object built by the constructors in this class.
	 */
	public int getControllerID() {
		return ControllerID;
	}

	public MegaRaidBBUType getBatteryType() {
		return BatteryType;
	}

	public int getVoltage() {
		return Voltage;
	}

	public int getCurrent() {
		return Current;
	}

	public int getTemperature() {
		return Temperature;
	}

	public int getPackEnergy() {
		return PackEnergy;
	}

	public int getCapacitance() {
		return Capacitance;
	}

	public int getRemainingReserveSpace() {
		return RemainingReserveSpace;
	}

	/**
	 * Returns the inner object itself, not a copy. It has no setters, so the flags cannot be
	 * changed through this reference. Null after the no-argument constructor.
	 */
	public BBUFwStatus getBBUFwStatus() {
		return BBUFwStatus;
	}

	public BBUDesign getBBUDesign() {
		return BBUDesign;
	}
	
	/**
	 * May return null, for TMMC batteries or placeholder objects. A non-null result may hold only
	 * zeros if the constructor without capacity data was used.
	 */
	public BBUCapacity getBBUCapacity() {
		return BBUCapacity;
	}

	
}
